/*
 * Reports a rule whose return type is not accepted; the message joins the rule ID, a colon and a
 * fixed text, and the descriptor is null.
 */
package pt.bratevex.dif.rules.exceptions.rules;

public class RuleInvalidReturnTypeException
	extends RuleException {

	private final static String RULE_INVALID_RETURN_TYPE = "the return type is invalid";
	private static final long serialVersionUID = 5210661606090138078L;

    public RuleInvalidReturnTypeException(String uniqueRuleID) {
        super(null, uniqueRuleID + ": " + RULE_INVALID_RETURN_TYPE);
    }

}
