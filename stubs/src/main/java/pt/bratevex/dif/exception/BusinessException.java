package pt.bratevex.dif.exception;

/**
 * Stand-in for the framework's BusinessException.
 */
public class BusinessException extends DIFException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String reason) {
		super(reason);
	}

	public BusinessException(Throwable exception) {
		super(exception);
	}
}
