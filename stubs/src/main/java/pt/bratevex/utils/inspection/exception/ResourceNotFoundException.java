package pt.bratevex.utils.inspection.exception;

/**
 * Stand-in for the utility library's "class or member not found" failure.
 */
public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
