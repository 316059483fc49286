package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's escaping helpers.
 */
public class EscapeUtils {

	/**
	 * The text escaped for a single or double quoted JavaScript string.
	 */
	public static String toJavascriptString(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
}
