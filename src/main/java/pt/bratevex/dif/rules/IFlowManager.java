/*
 * Declares the public contract for running and inspecting flows: a flow is executed by its unique
 * ID against a context map, with an optional action ID, and returns a FlowActionResult whose
 * payload type is left open, so callers must cast it. Flows and their actions can be looked up as
 * descriptors by ID, by name or by class. Typed flow instances can be obtained from a flow class,
 * with context given as a map or as positional parameters.
 */
package pt.bratevex.dif.rules;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.exceptions.flow.FlowActionException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.flow.InvalidFlow;
import pt.bratevex.dif.rules.objects.flow.AbstractFlow;
import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;

public interface IFlowManager {

    /**
     * No action ID is passed here; which action runs is left to the implementation.
     */
    public FlowActionResult<?> flowExecute(String flowUniqueID, Map<String, Object> context) throws FlowException, FlowActionException, MissingContextException;

    public FlowActionResult<?> flowExecute(String flowUniqueID, String actionUniqueID, Map<String, Object> context) throws FlowException, FlowActionException,
            MissingContextException;

    /**
     * Only the class-based lookup declares InvalidFlow; the string lookup below declares no
     * checked exception.
     */
    public <T extends AbstractFlow> FlowDescriptor getFlow(Class<T> flowClass) throws InvalidFlow;

    public FlowDescriptor getFlow(String flowUniqueID);

    public FlowActionDescriptor getFlowAction(String uniqueActionID);

    public FlowActionDescriptor getFlowAction(String flowUniqueID, String actionName);

    public Map<String, FlowActionDescriptor> getFlowActions();

    public <T extends AbstractFlow> T getFlowInstance(Class<T> flowClass) throws FlowException, MissingContextException;

    public <T extends AbstractFlow> T getFlowInstance(Class<T> flowClass, Map<String, Object> context) throws FlowException, MissingContextException;

    /**
     * Only this positional form declares TooManyContextParamsException, for when more parameters
     * are given than the flow accepts.
     */
    public <T extends AbstractFlow> T getFlowInstance(Class<T> flowClass, Object... contextParams) throws FlowException, TooManyContextParamsException,
            MissingContextException;

    public List<FlowDescriptor> getFlows();

    public List<FlowDescriptor> getRootFlowGroups();

    /**
     * Has the same signature as in IRulesManager, so a class implementing both interfaces provides
     * it once for both.
     */
    public List<String> getRuleGroupChildrenGroups(String groupUniqueID);

    public void initialize() throws Exception;
}
