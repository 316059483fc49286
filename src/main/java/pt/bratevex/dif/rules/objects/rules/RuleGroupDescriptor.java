/*
 * Describes a class registered as a rule group: its lower-cased name, an optional lower-cased
 * parent group name and the IDs of its rules. The parent group, child groups and rules are not
 * held here; they are fetched from the rules manager on each call, keyed by the dotted unique
 * name. The manager must therefore already hold those entries when the getters are used. The
 * constructor turns annotation sentinel values into null or the class's simple name.
 */
package pt.bratevex.dif.rules.objects.rules;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;
import pt.bratevex.dif.rules.objects.AbstractContribution;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;

/**
 * The Rule Group descriptor is an internal DIF structure that represents a container of rules.
 *
 */
public class RuleGroupDescriptor extends AbstractClassDescriptor {

    private final IRulesManager rulesManager;

    private String              parentGroupName = null;

    private List<String>        rules           = null;

    public RuleGroupDescriptor(IRulesManager rulesManager, Class<?> clazz, String name, String parentGroupName) {

        //Fix special values
        if ("CGID:Parameter ommited".equals(parentGroupName)) {
            // The omitted-parameter sentinel makes this a top-level group.
            parentGroupName = null;
        }
        if ("CGID:Must generate ID from lower-case class name".equals(name)) {
            name = clazz.getSimpleName();
        }

        this.setClazz(clazz);
        this.setName(name.toLowerCase());
        // Lower-casing the parent here keeps the unique name fully lower-case. setParentGroupName
        // does not lower-case, so a later call can change that.
        this.parentGroupName = parentGroupName != null ? parentGroupName.toLowerCase() : null;
        this.rulesManager = rulesManager;
    }

    @Override
    public List<String> getChildIDs() {
        return getRuleIDs();
    }

    @Override
    public List<? extends AbstractMethodDescriptor> getChilds() {
        return getRules();
    }

    @Override
    public Class<? extends AbstractContribution> getInstanceBaseImplementationClass() {
        return AbstractRuleGroup.class;
    }

    public RuleGroupDescriptor getParentGroup() {
        // Only valid for groups with a parent: for a top-level group the name is null, so
        // toLowerCase throws a NullPointerException.
        return this.rulesManager.getRuleGroup(this.getParentGroupName().toLowerCase());
    }

    public String getParentGroupName() {
        return parentGroupName;
    }

    public void setParentGroupName(String parentGroupName) {
        this.parentGroupName = parentGroupName;
    }

    public List<RuleGroupDescriptor> getRuleGroups() {

        List<String> ruleGroupIDs = rulesManager.getRuleGroupChildrenGroups(this.getUniqueName().toLowerCase());
        List<RuleGroupDescriptor> ruleGroups = new ArrayList<RuleGroupDescriptor>();

        if (ruleGroupIDs != null) {
            for (String ruleGroupID : ruleGroupIDs) {
                // The child ID is appended to the unique name, so child "audit" of group
                // "core.billing" is fetched as "core.billing.audit".
                ruleGroups.add(rulesManager.getRuleGroup(this.getUniqueName() + "." + ruleGroupID));
            }

        }

        return ruleGroups;
    }

    public List<String> getRuleIDs() {
        return rules;
    }

    public void setRuleIDs(List<String> rules) {
        this.rules = rules;
    }

    public List<RuleDescriptor> getRules() {
        List<String> ruleIDs = getRuleIDs();
        List<RuleDescriptor> rules = new ArrayList<RuleDescriptor>();

        if (ruleIDs != null) {
            for (String ruleID : ruleIDs) {
                // Rules are resolved against this group's unique name in the order of the IDs;
                // null IDs yield an empty list.
                rules.add(rulesManager.getRule(this.getUniqueName(), ruleID));
            }

        }

        return rules;
    }

    public String getUniqueName() {
        if (parentGroupName == null) {
            return this.getName();
        } else {
            // For example, parent "core" and name "billing" give "core.billing".
            return parentGroupName + "." + this.getName();
        }
    }
}
