/*
 * Looks up the configured target state and one of its state actions by name, moves the instance
 * into that state, then runs that state action and returns its result. Both lookups happen before
 * changeState, so an unknown state or action fails with no transition made.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("changeStateAndExecuteStateAction")
public class WorkflowActionChangeStateAndExecuteStateAction extends AbstractWorkflowAction {
    
    /**
     * String constants with the same names as the newState and stateAction parameter fields.
     */
    public static final String NEW_STATE = "newState";
    public static final String STATE_ACTION = "stateAction";
    
    @WorkflowParameter(name = "Attach Document")
    protected Boolean attachDocument = false;
    
    @WorkflowParameter(name = "Message details")
    protected String messageDetails;
    
    @WorkflowParameter(name = "Message details translation")
    protected String messageDetailsTranslation;
    
    @WorkflowParameter(name = "New state")
    protected String newState;
    
    @WorkflowParameter(name = "State action")
    protected String stateAction;

    @Override
    public String getName() {
        return "Change the state of the workflow instance and execute one of that state's actions";
    }

    @Override
    protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Throwable {
        
        workflowInstance.getState();
        // newState is a state keyword taken from this action's parameters. The plain change-state
        // action reads a record from the list item instead.
        StateDefinition newStateDef = workflowInstance.getWorkflow().getState(newState);
        
        if (newStateDef == null) {
            return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Missing or invalid new state");
        }
        
        // The action is looked up on the target state, not the current one, because it runs after
        // the transition.
        StateActionDefinition stateActionDef = newStateDef.getAction(stateAction);
        
        if (stateActionDef == null) {
            return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Missing or invalid state action");
        }
        
        Long documentID = null;
        // Same optional document link as the plain change-state action: a missing GENERATED_DOC
        // entry just leaves documentID null.
        if (attachDocument) {
            DocumentRepositoryEntry documentRepositoryEntry = ((DocumentRepositoryEntry) params.get(WorkflowActionGenerateReport.GENERATED_DOC));
            if (documentRepositoryEntry != null) {
                documentID = documentRepositoryEntry.getId();
            }
        }
        workflowInstance.changeState(workflowContext, newStateDef.getStateRecord(), documentID, messageDetails, messageDetailsTranslation);

        // The executed state action's result is returned as this action's result. If that state
        // action fails, this action reports failure even though the state has already changed.
        return workflowInstance.executeAction(workflowContext, stateAction);
                
    }

    @Override
    public boolean isFlow() {
        return true;
    }
    
}
