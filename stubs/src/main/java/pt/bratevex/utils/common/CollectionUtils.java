package pt.bratevex.utils.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
			values.add(readAttribute(bean, attribute));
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

	/**
	 * "a=1&b=2" from {a=1, b=2}, with the given separators.
	 */
	public static String keyValueMapToString(Map<String, ?> map, String entrySeparator, String keyValueSeparator) {
		List<String> entries = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			entries.add(entry.getKey() + keyValueSeparator + entry.getValue());
		}
		return listToSeparatedString(entries, entrySeparator);
	}

	public static String keyValueMapToString(Map<String, ?> map) {
		return keyValueMapToString(map, "&", "=");
	}

	/**
	 * The map of keyValueMapToString's text; null or blank text gives an empty map.
	 */
	public static Map<String, String> keyValueStringToMap(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String entry : text.split("&")) {
				if (!entry.isEmpty()) {
					int separator = entry.indexOf('=');
					map.put(separator < 0 ? entry : entry.substring(0, separator), separator < 0 ? null : entry.substring(separator + 1));
				}
			}
		}
		return map;
	}

	public static String setToCommaSeparatedString(Collection<?> set) {
		return listToCommaSeparatedString(new ArrayList<Object>(set));
	}

	/**
	 * The beans ordered by their "id" attribute.
	 */
	public static <T> List<T> sortListById(Collection<T> beans) {
		List<T> sorted = new ArrayList<T>(beans);
		sorted.sort(Comparator.comparing(bean -> (Long) readAttribute(bean, "id")));
		return sorted;
	}

	private static Object readAttribute(Object bean, String attribute) {
		try {
			return PropertyUtils.getProperty(bean, attribute);
		} catch (Exception e) {
			throw new IllegalArgumentException(attribute, e);
		}
	}

	@SafeVarargs
	public static <T> List<T> toList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * The trimmed, non blank items of a comma separated text.
	 */
	public static List<String> toListFromCommaSeparatedString(String text) {
		List<String> list = new ArrayList<String>();
		for (String item : text.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * A map of alternating keys and values: ("a", "1", "b", "2") gives {a=1, b=2}.
	 */
	public static Map<String, String> toMap(String... keysAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
