/*
 * Base checked exception holding only a message, a cause or both, with no descriptor field, unlike
 * the other base exceptions here.
 */
package pt.bratevex.dif.rules.exceptions.rules;

/**
 * Exception for rule group related errors.
 */
public class RuleGroupException 
	extends Exception {

	private static final long serialVersionUID = 1L;

	public RuleGroupException(String message) {
		super(message);
	}

	public RuleGroupException(String message, Throwable cause) {
		super(message, cause);
	}

	public RuleGroupException(Throwable cause) {
		super(cause);
	}
	
	
}
