package pt.bratevex.dif.rules.objects.rules;

import java.lang.reflect.Method;

import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;

/**
 * The {@link RuleDescriptor} is an internal DIF structure the represents all rules of the platform.
 * <p/>
 * Not to be confused with the {@link RuleResult}
 *
 */
public class RuleDescriptor extends AbstractMethodDescriptor {

    private String           ruleGroupID;

    private IRulesManager ruleManager = null;

    private RuleType         type;

    /**
     * The default annotation sentinel for the name is replaced by the implementing method's name;
     * only EVALUATION rules are flagged as having a boolean result.
     */
    public RuleDescriptor(IRulesManager rulesManager, RuleType type, String name, String description, String ruleGroupID,
                          Method method, Method declaringMethod) {
        //Fix for annotation problem: this is the value when using the default
        if ("CGID:Must generate ID from lower-case class name".equals(name)) {
            name = method.getName();
        }
        this.setDescription(description);
        this.setName(name);
        this.setMethodToImplementation(method);
        this.setDeclaringMethod(declaringMethod);

        this.setBooleanResult(type == RuleType.EVALUATION);

        this.ruleGroupID = ruleGroupID;
        this.type = type;
        this.ruleManager = rulesManager;
    }


    public RuleDescriptor(IRulesManager rulesManager, RuleType type, String name, String description, String ruleGroupID,
                          Method method, Method declaringMethod, String conditionRuleName) {
        this(rulesManager, type, name, description, ruleGroupID, method, declaringMethod);

        // A condition is stored lower-cased and group-qualified, keeping a leading "!" as
        // negation; e.g. "!IsOpen" in group "g" becomes "!g.isopen". Every "!" is stripped before
        // qualifying.
        if (!"CGID:Parameter ommited".equals(conditionRuleName)) {
            boolean not = conditionRuleName.startsWith("!");
            String cond = conditionRuleName.toLowerCase().replace("!", "");
            //a condition without a group prefix refers to a rule of this rule's group
            if (cond.contains(".")) {
                this.setConditionRuleName((not ? "!" : "") + cond);
            } else {
                this.setConditionRuleName((not ? "!" : "") + ruleGroupID + "." + cond);
            }
        }
        // Repeats the assignment already made by the delegated constructor.
        this.ruleManager = rulesManager;
    }

    /**
     * Gets the associated rule group
     *
     * @return the rule group
     */
    public RuleGroupDescriptor getRuleGroup() {
        return ruleManager.getRuleGroup(this.getRuleGroupID());
    }

    /**
     * Gets the group identifier to which this rule belongs
     *
     * @return the rule group identifier
     */
    public String getRuleGroupID() {
        return this.ruleGroupID;
    }

    public void setRuleGroupID(String ruleGroupID) {
        this.ruleGroupID = ruleGroupID;
    }

    /**
     * Gets the type of rule
     *
     * @return the type of rule
     */
    public RuleType getType() {
        return type;
    }

    public void setType(RuleType type) {
        this.type = type;
    }

    /**
     * Group ID and name joined by a dot; the name keeps whatever case it was given.
     */
    public String getUniqueName() {
        return ruleGroupID + "." + this.getName();
    }

    /**
     * Requires a non-null type, since equals is called on it.
     */
    public boolean isEvaluation() {
        return this.getType().equals(RuleType.EVALUATION);
    }
}
