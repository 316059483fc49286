/*
 * Checked exception for rule failures that keeps the rule descriptor, which subclasses may leave
 * null, beside the message and cause; each constructor hands the message or cause to Exception
 * before storing the descriptor.
 */
package pt.bratevex.dif.rules.exceptions.rules;

import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;

public class RuleException extends Exception {

	private static final long serialVersionUID = 1L;

	private RuleDescriptor rule;

	public RuleException(RuleDescriptor rule, String reason) {
		super(reason);
		this.rule = rule;
	}

	public RuleException(RuleDescriptor rule, String reason, Throwable exception) {
		super(reason, exception);
		this.rule = rule;
	}

	public RuleException(RuleDescriptor rule, Throwable exception) {
		super(exception);
		this.rule = rule;
	}

	public RuleDescriptor getRule() {
		return rule;
	}

	
}
