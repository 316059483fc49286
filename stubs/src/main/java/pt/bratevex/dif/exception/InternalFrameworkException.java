package pt.bratevex.dif.exception;

/**
 * Stand-in for the framework's InternalFrameworkException.
 */
public class InternalFrameworkException extends DIFException {

	private static final long serialVersionUID = 1L;

	public InternalFrameworkException(String reason) {
		super(reason);
	}

	public InternalFrameworkException(Throwable exception) {
		super(exception);
	}
}
