/*
 * Signals a lookup of an unknown rule; the message is the rule ID, a colon and a fixed text, with
 * no rule descriptor attached.
 */
package pt.bratevex.dif.rules.exceptions.rules;

public class RuleDoesNotExistException
	extends RuleException {

	private final static String RULE_DOES_NOT_EXIST = "No rule exists for this name";
	
	private static final long serialVersionUID = -7919623672049872740L;

    public RuleDoesNotExistException(String uniqueRuleID) {
        super(null, uniqueRuleID + ": " + RULE_DOES_NOT_EXIST);
    }
	
}
