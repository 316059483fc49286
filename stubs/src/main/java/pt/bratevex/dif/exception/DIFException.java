package pt.bratevex.dif.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's base exception.
 */
public class DIFException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> exceptionContext = new LinkedHashMap<String, Object>();

	public DIFException(String reason) {
		super(reason);
	}

	public DIFException(String reason, Throwable exception) {
		super(reason, exception);
	}

	public DIFException(Throwable exception) {
		super(exception);
	}

	/**
	 * Adds a named object that the failure happened with.
	 */
	public void addToExceptionContext(String name, Object value) {
		exceptionContext.put(name, value);
	}

	@Override
	public String getMessage() {
		return exceptionContext.isEmpty() ? super.getMessage() : super.getMessage() + " " + exceptionContext;
	}
}
