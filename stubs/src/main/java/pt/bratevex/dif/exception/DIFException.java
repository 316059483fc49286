package pt.bratevex.dif.exception;

/**
 * Stand-in for the framework's base exception.
 */
public class DIFException extends Exception {

	private static final long serialVersionUID = 1L;

	public DIFException(String reason) {
		super(reason);
	}

	public DIFException(String reason, Throwable exception) {
		super(reason, exception);
	}

	public DIFException(Throwable exception) {
		super(exception);
	}
}
