/*
 * Reports a failed condition rule, with a message built from the rule name and an optional reason,
 * and can carry the rule result that was judged invalid.
 */
package pt.bratevex.dif.rules.exceptions.rules;

import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;

public class ConditionRuleInvalidException 
	extends RuleException {

	private static final String INVALID_CONDITION_RULE = "The condition rule was invalid";
	
	private static final long serialVersionUID = 1L;

	private RuleResult<?> ruleResult;
	
	/**
	 * Reads rule.getName() while building the message, so a null rule throws NullPointerException
	 * here.
	 */
	public ConditionRuleInvalidException(RuleDescriptor rule) {

		super(rule, rule.getName() + ": " + INVALID_CONDITION_RULE);
		
	}

	/**
	 * For example rule "r1" with reason "x" gives "r1: The condition rule was invalid [x]".
	 */
	public ConditionRuleInvalidException(RuleDescriptor rule, String reason) {

		super(rule, rule.getName() + ": " + INVALID_CONDITION_RULE + " [" + reason + "]");
		
	}
	
	public ConditionRuleInvalidException(RuleDescriptor rule, String reason, RuleResult<?> ruleResult) {

		this(rule, reason);
		this.ruleResult = ruleResult;
		
	}

	public RuleResult<?> getRuleResult() {
		return ruleResult;
	}

	public void setRuleResult(RuleResult<?> ruleResult) {
		this.ruleResult = ruleResult;
	}
	
	
}
