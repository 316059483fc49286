/*
 * Describes a flow class by its lower-cased name, an optional parent group name and an ordered
 * list of action IDs. Actions and sub-flows are not stored; getActions and getFlowGroups ask the
 * flow manager for them on every call. Each lookup is keyed by the unique name, which is the
 * parent group name and this name joined by a dot. The constructor first turns annotation sentinel
 * values into null or the class's simple name.
 */
package pt.bratevex.dif.rules.objects.flow;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;
import pt.bratevex.dif.rules.objects.AbstractContribution;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;

public class FlowDescriptor extends AbstractClassDescriptor {

    private List<String>  actions         = null;
    private final IFlowManager flowManager;
    private String        parentGroupName = null;

    public FlowDescriptor(IFlowManager flowManager, Class<?> clazz, String name, String parentGroupName) {

        //Fix special values
        if ("CGID:Parameter ommited".equals(parentGroupName)) {
            // This sentinel means the parent parameter was omitted, so the flow becomes top-level
            // and gets no prefix in getUniqueName.
            parentGroupName = null;
        }
        if ("CGID:Must generate ID from lower-case class name".equals(name)) {
            // The simple class name is lower-cased below, so a class OrderFlow gets the name
            // "orderflow".
            name = clazz.getSimpleName();
        }

        // Only the name is lower-cased; parentGroupName is stored as passed, so the unique name
        // can still contain upper case.
        this.setName(name.toLowerCase());
        this.setClazz(clazz);

        this.flowManager = flowManager;
        this.parentGroupName = parentGroupName;
    }

    public List<String> getActionIDs() {
        return actions;
    }

    public void setActionIDs(List<String> actions) {
        this.actions = actions;
    }

    public List<FlowActionDescriptor> getActions() {
        List<String> actionIDs = this.getActionIDs();
        List<FlowActionDescriptor> actions = new ArrayList<FlowActionDescriptor>();

        if (actionIDs != null) {
            for (String actionID : actionIDs) {
                // Each ID is resolved as a child of this flow's unique name, and the list keeps
                // the order of the IDs; a null ID list gives an empty list rather than null.
                actions.add(flowManager.getFlowAction(this.getUniqueName(), actionID));
            }

        }

        return actions;
    }

    @Override
    public List<String> getChildIDs() {
        return getActionIDs();
    }

    @Override
    public List<? extends AbstractMethodDescriptor> getChilds() {
        return getActions();
    }

    public List<FlowDescriptor>  getFlowGroups() {

        // The child-group query uses the lower-cased unique name, while each flow fetch below uses
        // the unique name as stored plus the child ID, for example "orders.checkout" + "." +
        // "payment".
        List<String> flowGroupIDs = flowManager.getRuleGroupChildrenGroups(this.getUniqueName().toLowerCase());
        List<FlowDescriptor> flows = new ArrayList<FlowDescriptor>();

        if (flowGroupIDs != null) {
            for (String flowGroupID : flowGroupIDs) {
                flows.add(flowManager.getFlow(this.getUniqueName() + "." + flowGroupID));
            }

        }

        return flows;
    }

    @Override
    public Class<? extends AbstractContribution> getInstanceBaseImplementationClass() {
        return AbstractFlow.class;
    }

    public String getParentGroupName() {
        return parentGroupName;
    }

    public void setParentGroupName(String parentGroupName) {
        this.parentGroupName = parentGroupName;
    }

    /**
     * With parent "orders" and name "checkout" this returns "orders.checkout"; with no parent it
     * returns just "checkout".
     */
    public String getUniqueName() {
        if (parentGroupName == null) {
            return this.getName();
        } else {
            return parentGroupName + "." + this.getName();
        }
    }
}
