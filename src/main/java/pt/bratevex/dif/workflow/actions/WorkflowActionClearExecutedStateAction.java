/*
 * Clears the instance's executed state action and always reports success. getID exposes the
 * binding identifier, read once from the class annotation and then cached.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("clearStateAction")
public class WorkflowActionClearExecutedStateAction extends AbstractWorkflowAction {

    /**
     * Filled from the IoCBindingID annotation on the first getID call. Any repeated read stores
     * the same value.
     */
    private static String idCache = null;
    
    public static String getID () { 
        if (idCache == null) {
            idCache = WorkflowActionClearExecutedStateAction.class.getAnnotation(IoCBindingID.class).value();
        }
        
        return idCache;
    }
	
    @Override
    public String getName() {
        return "Clear the executed state action of the current state so that the inicial state actions are again available";
    }

    @Override
    protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Throwable {
        // Nothing is checked first; this runs whether or not a state action is set.
        workflowInstance.clearStateAction();
        return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
    }
    
    
    
}
