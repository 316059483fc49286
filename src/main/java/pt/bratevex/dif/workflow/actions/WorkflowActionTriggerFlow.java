/*
 * Workflow action that runs a business flow through the IFlowManager taken from the IoC registry.
 * It chooses the flow ID from its parameter, or from the action list item record when that is
 * blank. It then passes the workflow's parameters on to the flow and turns the flow outcome, or
 * any thrown error, into a workflow result.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("triggerFlow")
public class WorkflowActionTriggerFlow extends AbstractWorkflowAction {

	@WorkflowParameter(name = "Flow ID")
	protected String					flowID;
	
	IFlowManager flowManager;
	
	public WorkflowActionTriggerFlow() {
		
		// The lookup runs once, when the action object is built, so the registry must already hold
		// an IFlowManager binding at that point.
		flowManager = DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);
		
	}
	
	@Override
	public String getName() {
		
		return "Execute a Flow action";
		
	}

	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext, 
			Map<String, Object> params) 
		throws WorkflowException, DataSetException {
		
		WorkflowActionResult result;
		
		try {
			
			// Adds entries to the caller's own map, so the flow receives the workflow instance and
			// context keyed by the enum constant names.
			params.put(ActionContextParameters.WORKFLOW_INSTANCE	.name(), workflowInstance);
			params.put(ActionContextParameters.WORKFLOW_CONTEXT		.name(), workflowContext);
			
			// The fallback ID is stored in the field itself, so later executions of this same
			// object reuse it rather than reading the record again.
			if (StringUtils.isBlank(flowID))
				flowID = workflowActionListItem.getActionListItemRecord().getBusinessFlowActionId();
	
			FlowActionResult<?> flowResult = flowManager.flowExecute(flowID, params);
			
			// Only SUCCESS maps to SUCCESS; any other flow result becomes FAILURE carrying the
			// flow's exception.
			if (flowResult.getResult() == FlowActionResults.SUCCESS)
				result = new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
			else
				result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, flowResult.getException());
			
		} catch (Throwable e) {
			// Any Throwable, Errors included, is wrapped in an Exception and returned as FAILURE,
			// so this method returns a result rather than throwing.
			e.printStackTrace();
			result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, new Exception(e));
		}
		
		return result;
		
	}

}
