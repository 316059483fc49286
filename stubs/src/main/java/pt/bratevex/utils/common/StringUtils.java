package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's string helpers.
 */
public class StringUtils {

	/**
	 * "ruleGroupName" gives "Rule group name"; dots and underscores become spaces.
	 */
	public static String camelCaseToString(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		for (char c : text.replace('_', ' ').replace('.', ' ').toCharArray()) {
			if (buffer.length() == 0) {
				buffer.append(Character.toUpperCase(c));
			} else if (Character.isUpperCase(c) && buffer.charAt(buffer.length() - 1) != ' ') {
				buffer.append(' ').append(Character.toLowerCase(c));
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	/**
	 * The text, or the default when it is null.
	 */
	public static String nvl(String text, String defaultText) {
		return text != null ? text : defaultText;
	}
}
