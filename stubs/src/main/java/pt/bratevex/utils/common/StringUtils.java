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

	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}

	/**
	 * The object's text, or null for a null object.
	 */
	public static String toStringOrNull(Object object) {
		return object == null ? null : object.toString();
	}

	/**
	 * A Java identifier from the text: "my state-1" gives "my_state_1".
	 */
	public static String toVariableName(String text) {
		String name = text.replaceAll("[^A-Za-z0-9_]", "_");
		return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
	}
}
