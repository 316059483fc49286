package pt.bratevex.utils.crypto.exeption;

/**
 * Stand-in for the utility library's encryption failure.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
