package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's data set failure.
 */
public class DataSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSetException(String message) {
		super(message);
	}

	public DataSetException(Throwable cause) {
		super(cause);
	}
}
