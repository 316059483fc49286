/*
 * Declares a target state and a state action as parameters. When executed it only returns SUCCESS.
 * Its isFlow override returns true.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * This action will allow to bind a state action that exists in the workflow
 */
@IoCBindingID(value=WorkflowActionLinkStateAction.ID)
public class WorkflowActionLinkStateAction extends AbstractWorkflowAction {

    public static final String ID = "linkStateAction";
	
	public static final String NEW_STATE = "newState";
	public static final String STATE_ACTION = "stateAction";
	
	@WorkflowParameter(name = "New state")
	protected String newState;
	
	@WorkflowParameter(name = "State action")
	protected String stateAction;
	
	@Override
	public String getName() {
		return "Link an existing stateAction as available to execute in this point in the workflow";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Throwable {
		// Always succeeds without touching the instance, the context or the parameter map.
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}
	
	/**
	 * Overrides the false default from IWorkflowAction.
	 */
	@Override
	public boolean isFlow() {
	    return true;
	}
}
