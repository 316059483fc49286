package pt.bratevex.dif.rules.exceptions.flow;

/**
 * Exception for flow related errors.
 */
public class FlowException extends Exception {

	private static final long serialVersionUID = 1L;

	public FlowException(Throwable cause) {
		super(cause);
	}
}
