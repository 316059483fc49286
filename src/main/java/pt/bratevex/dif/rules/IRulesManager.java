/*
 * Declares the public contract for rules organised in groups. A rule is addressed by its unique ID
 * or by group ID plus rule name. It can be evaluated to a boolean or executed for a RuleResult
 * whose payload type is left open. Groups and rules are exposed as descriptors, as a tree of root
 * groups and child group IDs, and as typed group instances built from a class.
 */
package pt.bratevex.dif.rules;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.exceptions.rules.InvalidRuleGroup;
import pt.bratevex.dif.rules.exceptions.rules.RuleException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;

public interface IRulesManager {

	/**
	 * Unlike executeRule, evaluateRule also declares Throwable, so callers of either overload must
	 * catch any throwable.
	 */
	public boolean evaluateRule(String ruleUniqueID, Map<String, Object> context) throws RuleException, RuleGroupException, MissingContextException, Throwable;
	
	public boolean evaluateRule(String ruleGroupUniqueID, String ruleName, Map<String, Object> context) throws RuleException, RuleGroupException, MissingContextException, Throwable;
	
	public RuleResult<?> executeRule(String ruleUniqueID, Map<String, Object> context) throws RuleException, RuleGroupException, MissingContextException;

    public RuleResult<?> executeRule(String ruleGroupUniqueID, String ruleName, Map<String, Object> context) throws RuleException, RuleGroupException,
            MissingContextException;

	/**
	 * Returns only the top-level groups; getRuleGroupChildrenGroups is used to walk below them.
	 */
	public List<RuleGroupDescriptor> getRootRuleGroups();

	public RuleDescriptor getRule(String uniqueRuleID);

	public RuleDescriptor getRule(String ruleGroupUniqueID, String ruleName);

	/**
	 * Only the class-based lookup declares InvalidRuleGroup; the string lookup below declares no
	 * checked exception.
	 */
	public <T extends AbstractRuleGroup> RuleGroupDescriptor getRuleGroup(Class<T> ruleGroupClass) throws InvalidRuleGroup;
	
	public RuleGroupDescriptor getRuleGroup(String groupUniqueID);

	/**
	 * Returns child group IDs as strings rather than descriptors; each can be resolved through
	 * getRuleGroup(String).
	 */
	public List<String> getRuleGroupChildrenGroups(String groupUniqueID);

	public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> ruleGroupClass) throws RuleGroupException, MissingContextException;

    public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> ruleGroupClass, Map<String, Object> context) throws RuleGroupException,
            MissingContextException;
    
    /**
     * Only this positional form declares TooManyContextParamsException, for when more parameters
     * are given than the group accepts.
     */
    public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> ruleGroupClass, Object ...contextParams) throws RuleGroupException, TooManyContextParamsException, MissingContextException;
	
	/**
	 * Rules are returned in a map keyed by string, unlike the lists returned for groups.
	 */
	public Map<String, RuleDescriptor> getRules();
	
	public void initialize() throws Exception;
}
