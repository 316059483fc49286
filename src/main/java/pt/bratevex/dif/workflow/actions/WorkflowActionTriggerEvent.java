/*
 * Workflow action registered under the IoC key triggerEvent; it accepts an Event ID parameter, but
 * every execution reports a failed result with no message or exception attached.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("triggerEvent")
public class WorkflowActionTriggerEvent extends AbstractWorkflowAction {

	@WorkflowParameter(name = "Event ID")
	protected String					eventID;
	
	@Override
	public String getName() {
		
		return "Trigger an event (available soon!)";
		
	}
	
	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext, 
			Map<String, Object> params) 
		throws WorkflowException, DataSetException {
		
		// Returns FAILURE whatever the event ID, parameters or context are, so the workflow always
		// receives a failed result from this action.
		return new WorkflowActionResult(WorkflowActionResultState.FAILURE);
		
	}

}
