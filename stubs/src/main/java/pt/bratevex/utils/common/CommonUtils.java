package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's common helpers.
 */
public class CommonUtils {

	/**
	 * The value, or the default when it is null.
	 */
	public static <T> T nvl(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
}
