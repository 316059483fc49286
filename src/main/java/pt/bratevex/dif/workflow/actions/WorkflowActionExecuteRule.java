/*
 * Runs a business rule through the rules manager. Before the call, the parameter map gets the
 * workflow instance and context added under their ActionContextParameters names. A successful rule
 * maps to SUCCESS and a failed rule maps to FAILURE carrying the rule's exception. Any throwable
 * becomes a FAILURE result instead of propagating.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * This action will execute a rule of type @RuleExecution. This rule has to have an id, as it will be needed to identify it when a workflow instance would like
 * to use it.
 */
@IoCBindingID("executeRule")
public class WorkflowActionExecuteRule extends AbstractWorkflowAction {

	@WorkflowParameter(name = "Rule ID")
	protected String ruleID;
	
	/**
	 * Resolved from the IoC registry when the action object is created.
	 */
	IRulesManager rulesManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	
	@Override
	public String getName() {
		return "Execute a Business rule of type @RuleExecution";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext, Map<String, Object> params) throws WorkflowException, DataSetException {
		WorkflowActionResult result ;
	
		try {
			// This changes the caller's map: the two entries are still there after this call
			// returns.
			params.put(ActionContextParameters.WORKFLOW_INSTANCE.name(), workflowInstance);
			params.put(ActionContextParameters.WORKFLOW_CONTEXT.name(), workflowContext);
			
			// A blank configured ruleID falls back to the list item's rule id. The fallback is
			// written into the field, so later runs on this same object keep it.
			if (StringUtils.isBlank(ruleID)) { ruleID = workflowActionListItem.getActionListItemRecord().getBusinessRuleExecutionId(); }
			
			RuleResult<?> ruleResult = rulesManager.executeRule(ruleID, params);
			String message = null;
			
			try {
				// Only a String result becomes the message; any other result type leaves message
				// null.
				if (ruleResult.getResult() != null && ruleResult.getResult() instanceof String)
					message = ruleResult.getResult().toString();
			} catch (Exception e) {}
			if (ruleResult.isSuccess())
				result = new WorkflowActionResult(WorkflowActionResultState.SUCCESS, message);
			else
				result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, message, ruleResult.getException());
		}
		catch(Throwable t){
			// Catching Throwable turns even errors into a FAILURE result that wraps the cause.
			t.printStackTrace();
			result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, new Exception(t));
		}

		return result;
	}

}
