package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's numeric helpers.
 */
public class NumericUtils {

	/**
	 * The number in the text, or null for null or blank text.
	 */
	public static Long toLong(String text) {
		return StringUtils.isBlank(text) ? null : Long.valueOf(text.trim());
	}
}
