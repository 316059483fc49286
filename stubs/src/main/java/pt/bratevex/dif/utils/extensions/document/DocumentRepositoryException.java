package pt.bratevex.dif.utils.extensions.document;

/**
 * Stand-in for the framework's document repository failure.
 */
public class DocumentRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentRepositoryException(Throwable cause) {
		super(cause);
	}
}
