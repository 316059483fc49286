package pt.bratevex.utils.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stand-in for the utility library's collection helpers.
 */
public class CollectionUtils {

	public static String listToCommaSeparatedString(List<?> list) {
		return listToSeparatedString(list, ",");
	}

	/**
	 * The given attribute (a dotted path) of each bean, comma separated.
	 */
	public static String listToCommaSeparatedString(List<?> beans, String attribute) {
		List<Object> values = new ArrayList<Object>();
		for (Object bean : beans) {
			try {
				values.add(PropertyUtils.getProperty(bean, attribute));
			} catch (Exception e) {
				throw new IllegalArgumentException(attribute, e);
			}
		}
		return listToCommaSeparatedString(values);
	}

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
