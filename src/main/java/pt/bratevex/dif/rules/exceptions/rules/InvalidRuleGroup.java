/*
 * Flags a class that is not a valid rule group, keeping that class and passing an optional cause,
 * which may be null, to RuleGroupException.
 */
package pt.bratevex.dif.rules.exceptions.rules;

public class InvalidRuleGroup 
	extends RuleGroupException {

	private static final long serialVersionUID = 1L;
	
	private Class<?> invalidGroupClass;
	
	public InvalidRuleGroup(Class<?> invalidGroupClass) {

		this(invalidGroupClass, null);
		
	}

	public InvalidRuleGroup(Class<?> invalidGroupClass, Throwable exception) {

		super(exception);
		
		this.invalidGroupClass = invalidGroupClass;
		
	}

	public Class<?> getInvalidGroupClass() {
		
		return invalidGroupClass;
		
	}
	
}
