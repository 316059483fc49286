package pt.bratevex.utils.common;

import java.util.List;

/**
 * Stand-in for the utility library's collection helpers.
 */
public class CollectionUtils {

	public static String listToSeparatedString(List<?> list, String separator) {
		StringBuilder buffer = new StringBuilder();
		for (Object item : list) {
			if (buffer.length() > 0) {
				buffer.append(separator);
			}
			buffer.append(item);
		}
		return buffer.toString();
	}
}
