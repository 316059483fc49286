/*
 * Flags a class that is not a valid flow, keeping that class and passing an optional cause, which
 * may be null, up to FlowException.
 */
package pt.bratevex.dif.rules.exceptions.flow;

public class InvalidFlow 
	extends FlowException {

	private static final long serialVersionUID = 1L;
	
	private Class<?> invalidClass;
	
	public InvalidFlow(Class<?> invalidClass) {

		this(invalidClass, null);
		
	}

	public InvalidFlow(Class<?> invalidClass, Throwable exception) {

		super(exception);
		
		this.invalidClass = invalidClass;
		
	}

	public Class<?> getInvalidClass() {
		
		return invalidClass;
		
	}
	
}
