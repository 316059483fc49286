package pt.bratevex.utils.config;

/**
 * Stand-in for the utility library's configuration failure.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
