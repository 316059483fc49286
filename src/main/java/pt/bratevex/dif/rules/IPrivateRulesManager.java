/*
 * Adds rule evaluation and execution on a rule group instance the caller already holds, with the
 * rule named by its unique ID.
 */
package pt.bratevex.dif.rules;

import java.util.Map;

import pt.bratevex.dif.rules.exceptions.rules.RuleException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;

public interface IPrivateRulesManager extends IRulesManager {

	
	/**
	 * Declares Throwable as well, so callers must handle any throwable.
	 */
	public boolean evaluateRule(AbstractRuleGroup ruleGroupInstance, String ruleUniqueID, Map<String, Object> context) throws RuleException, Throwable;
	
	public RuleResult<?> executeRule(AbstractRuleGroup ruleGroupInstance, String ruleUniqueID, Map<String, Object> context) throws RuleException;
	
}
