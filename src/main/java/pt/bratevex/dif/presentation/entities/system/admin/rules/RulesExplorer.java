/*
 * Serves an admin page that browses rule groups and flows as a tree and lists the contents of the
 * selected node in a grid. getItems builds three top-level branches: executions, rules and flows.
 * Each node id carries a prefix that names its branch. getItemList later reads the selectedItem
 * parameter, strips that prefix and looks up the matching rule group or flow, filling the grid
 * with rules or flow actions. Both methods share the injected rules and flow managers and the
 * message bundle.
 */
package pt.bratevex.dif.presentation.entities.system.admin.rules;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.entities.system.admin.AbstractDIFAdminStage;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ConstantValue;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Decode;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.TreeItemDefinition;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleType;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Rules Explorer", service = "rulesservice")
@View(target = "internal/admin/rules.jsp")
@Callback
public class RulesExplorer extends AbstractDIFAdminStage {

    /** Renders the descriptor name in bold, followed by its condition rule name when one is set. */
    private class NameBlockCalc implements ICalcField {

        /**
         * No extra page contributions are needed for this field, so null is returned rather than a
         * list.
         */
        public List<IDocumentContribution> getContributions() {
            return null;
        }

        public String getValue(Object object) {

            // Every grid row handed to this field must be an AbstractMethodDescriptor, or this
            // cast throws ClassCastException.
            AbstractMethodDescriptor descriptor = (AbstractMethodDescriptor) object;

            StringBuffer buffer = new StringBuffer();
            buffer.append("<b>" + StringUtils.camelCaseToString(descriptor.getName()) + "</b>");
            if (descriptor
                    .getConditionRuleName() != null) {
                // The condition label comes from the message bundle, so a missing "condition" key
                // prints as null.
                buffer.append("<br><i>[" + messages.get("condition") + ": "
                              + StringUtils.camelCaseToString(descriptor
                                                                      .getConditionRuleName())
                              + "]</i>");
            }
            return buffer.toString();
        }
    }

    /**
     * These prefixes tie tree ids to getItemList, so getItems and getItemList must use the same
     * strings for a lookup to succeed.
     */
    private static final String EXECUTION_GROUP_PREFIX = "execGroup:";

    private static final String FLOW_PREFIX = "flow:";

    private static final String RULE_GROUP_PREFIX = "ruleGroup:";
    @Inject
    IFlowManager flowManager;
    @InjectMessages
    Map<String, String> messages;
    @Inject
    IRulesManager rulesManager;
    /**
     * Holds the prefixed id of the tree node the user picked, as built by getItems; it is read
     * only by getItemList.
     */
    @Parameter
    String selectedItem;

    /**
     * Builds the tree items for every nested group, recursing to any depth; a group with no
     * children gets an empty list. Their ids take the prefix of the branch they stand in.
     */
    private List<TreeItemDefinition> getInnerRuleGroups(RuleGroupDescriptor ruleGroup, String prefix) {

        List<TreeItemDefinition> ruleItems = new ArrayList<TreeItemDefinition>();
        for (RuleGroupDescriptor innerRuleGroup : ruleGroup.getRuleGroups()) {
            // The id is built from the unique name, which getItemList passes to the rules manager,
            // while the label is the display name.
            TreeItemDefinition innerRuleGroupItem = new TreeItemDefinition(prefix + innerRuleGroup.getUniqueName(),
                                                                           StringUtils.camelCaseToString(innerRuleGroup.getName()));
            // Passing the same prefix down keeps a whole subtree in one branch, so a nested group
            // under executions still selects execution rules.
            innerRuleGroupItem.setItems(getInnerRuleGroups(innerRuleGroup, prefix));
            ruleItems.add(innerRuleGroupItem);
        }
        return ruleItems;
    }

    @OnAJAX("list")
    public IJSONResponse getItemList() {

        JSONResponseGrid response = new JSONResponseGrid(context);

        // Name and type are replaced by calculated fields below, while description is shown as
        // stored.
        String[] fields = new String[] {"name", "description", "type"};

        response.addCalculatedField("name", new NameBlockCalc());

        // A null or empty selection, or one of the unprefixed branch roots such as "rules", sets
        // no records, so the grid comes back empty.
        if (selectedItem != null && !"".equals(selectedItem)) {
            if (selectedItem.startsWith(RULE_GROUP_PREFIX) || selectedItem.startsWith(EXECUTION_GROUP_PREFIX)) {

                // This flag chooses both how much prefix to strip and which rule type survives the
                // filter below.
                boolean isRule =  selectedItem.startsWith(RULE_GROUP_PREFIX);

                // For example "ruleGroup:billing" and "execGroup:billing" both give the id
                // "billing", since each prefix is ten characters long.
                String ruleGroupID = isRule ?
                                            selectedItem.substring(RULE_GROUP_PREFIX.length()) :
                                            selectedItem.substring(EXECUTION_GROUP_PREFIX.length());
                // An unknown id returns a grid with no records, because nothing is set when the
                // group is null.
                RuleGroupDescriptor ruleGroup = rulesManager.getRuleGroup(ruleGroupID);

                if (ruleGroup != null) {
                    // Maps each rule type's string form to its localized label so the type column
                    // shows readable text.
                    Map<String, String> typeMap = new HashMap<String, String>();
                    typeMap.put(RuleType.EVALUATION.toString(), messages.get("ruleEval"));
                    typeMap.put(RuleType.EXECUTION.toString(), messages.get("ruleExec"));

                    List<RuleDescriptor> rules = ruleGroup.getRules();

                    response.addCalculatedField("type", new Decode("type", typeMap));

                    // Rule groups list evaluation rules, execution groups list execution rules
                    List<RuleDescriptor> filteredRules = new ArrayList<RuleDescriptor>();
                    for (RuleDescriptor rule  : rules){
                        if ((isRule && rule.getType() == RuleType.EVALUATION)
                                 || (!isRule && rule.getType() == RuleType.EXECUTION)){
                            filteredRules.add(rule);
                        }
                    }

                    response.setRecords(filteredRules, "name", fields);
                }
            }
            // This is a separate check rather than an else, but no id can start with both "flow:"
            // and a group prefix, so at most one branch fills the grid.
            if (selectedItem.startsWith(FLOW_PREFIX)) {
                // For example "flow:checkout" gives the flow id "checkout".
                String flowID = selectedItem.substring(FLOW_PREFIX.length());
                FlowDescriptor flow = flowManager.getFlow(flowID);

                if (flow != null) {
                    List<FlowActionDescriptor> flowActions = flowManager.getFlow(flowID).getActions();

                    // Every flow action row gets the same type label, because actions have no rule
                    // type to decode.
                    response.addCalculatedField("type", new ConstantValue(messages.get("flowAction")));

                    response.setRecords(flowActions, "name", fields);
                }
            }
        }

        return response;
    }

    /**
     * Builds the tree in a fixed order of executions, rules and flows; the root ids carry no
     * prefix, so selecting a root lists nothing.
     */
    public List<TreeItemDefinition> getItems() {
        List<TreeItemDefinition> items = new ArrayList<TreeItemDefinition>();

        TreeItemDefinition execs = new TreeItemDefinition("executions", messages.get("executions"));

        List<TreeItemDefinition> execItems = new ArrayList<TreeItemDefinition>();
        // The same root groups are listed here and again under rules, and their ids differ only by
        // prefix, so each group appears in both branches.
        for (RuleGroupDescriptor ruleGroup : rulesManager.getRootRuleGroups()) {
            TreeItemDefinition innerRuleGroupExecItem = new TreeItemDefinition(EXECUTION_GROUP_PREFIX + ruleGroup.getUniqueName(),
                                                                           ruleGroup.getName());
            innerRuleGroupExecItem.setItems(getInnerRuleGroups(ruleGroup, EXECUTION_GROUP_PREFIX));
            execItems.add(innerRuleGroupExecItem);
        }
        execs.setItems(execItems);
        items.add(execs);

        TreeItemDefinition rules = new TreeItemDefinition("rules", messages.get("rules"));

        List<TreeItemDefinition> ruleItems = new ArrayList<TreeItemDefinition>();
        // Uses the rule group prefix so getItemList shows evaluation rules for nodes in this
        // branch.
        for (RuleGroupDescriptor ruleGroup : rulesManager.getRootRuleGroups()) {
            TreeItemDefinition innerRuleGroupItem = new TreeItemDefinition(RULE_GROUP_PREFIX + ruleGroup.getUniqueName(),
                                                                           ruleGroup.getName());
            innerRuleGroupItem.setItems(getInnerRuleGroups(ruleGroup, RULE_GROUP_PREFIX));
            ruleItems.add(innerRuleGroupItem);
        }
        rules.setItems(ruleItems);
        items.add(rules);

        TreeItemDefinition flows = new TreeItemDefinition("flows", messages.get("flows"));
        List<TreeItemDefinition> flowItems = new ArrayList<TreeItemDefinition>();
        // Flows form a flat list with no nested items, unlike rule groups.
        for (FlowDescriptor flow : flowManager.getFlows()) {
            // The flow unique name is used as its id, since getItemList looks the flow up by the
            // text after the prefix.
            flowItems.add(new TreeItemDefinition(FLOW_PREFIX + flow.getUniqueName(), flow.getName()));
        }
        flows.setItems(flowItems);
        items.add(flows);

        return items;
    }
}
