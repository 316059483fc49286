/*
 * Extends the flow manager with overloads that run an action on a flow instance the caller already
 * holds, not one looked up by ID. The action name and the context map are each optional, and only
 * FlowActionException is declared.
 */
package pt.bratevex.dif.rules;

import java.util.Map;

import pt.bratevex.dif.rules.exceptions.flow.FlowActionException;
import pt.bratevex.dif.rules.objects.flow.AbstractFlow;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;

public interface IPrivateFlowManager extends IFlowManager {

    public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String actionUniqueID) throws FlowActionException;
    
    public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String actionUniqueID, Map<String, Object> context) throws FlowActionException;
    
    public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String actionUniqueID, String actionName) throws FlowActionException;
    
    public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String actionUniqueID, String actionName, Map<String, Object> context) throws FlowActionException;
}
