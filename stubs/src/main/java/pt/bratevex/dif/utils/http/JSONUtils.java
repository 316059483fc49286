package pt.bratevex.dif.utils.http;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.bratevex.utils.common.StringUtils;

/**
 * Stand-in for the framework's JSON helpers, on org.json. Beans are read and written field by field
 * (their setters may return the bean, which bean introspection does not take as setters).
 */
public class JSONUtils {

	/**
	 * The bean of the JSON text; null for null or blank text.
	 */
	public static <T> T fromJSON(String json, Class<T> clazz) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return fromJSON(new JSONObject(json), clazz);
		} catch (Exception e) {
			throw new IllegalArgumentException(json, e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> T fromJSON(JSONObject json, Class<T> clazz) throws Exception {
		T bean = newInstance(clazz);
		for (Class<?> type = clazz; type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName()) && !json.isNull(field.getName())) {
					Object value = json.get(field.getName());
					Class<?> fieldType = field.getType();
					field.setAccessible(true);
					if (fieldType == Integer.class || fieldType == int.class) {
						value = ((Number) value).intValue();
					} else if (fieldType == Long.class || fieldType == long.class) {
						value = ((Number) value).longValue();
					} else if (fieldType.isEnum()) {
						value = Enum.valueOf((Class<Enum>) fieldType, value.toString());
					} else if (Collection.class.isAssignableFrom(fieldType)) {
						value = new ArrayList<Object>(((JSONArray) value).toList());
					} else if (value instanceof JSONObject) {
						value = fromJSON((JSONObject) value, fieldType);
					}
					field.set(bean, value);
				}
			}
		}
		return bean;
	}

	/**
	 * The JSON object as a map; whole numbers come back as Long.
	 */
	/**
	 * A bean made through its constructor of fewest parameters, given nulls, zeros and falses; its
	 * fields are set afterwards.
	 */
	private static <T> T newInstance(Class<T> clazz) throws Exception {
		Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
		for (Constructor<?> candidate : clazz.getDeclaredConstructors()) {
			if (candidate.getParameterCount() < constructor.getParameterCount()) {
				constructor = candidate;
			}
		}
		Object[] arguments = new Object[constructor.getParameterCount()];
		for (int i = 0; i < arguments.length; i++) {
			Class<?> type = constructor.getParameterTypes()[i];
			arguments[i] = type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		constructor.setAccessible(true);
		return clazz.cast(constructor.newInstance(arguments));
	}

	public static Map<String, Object> jsonToMap(String json) {
		Map<String, Object> map = new JSONObject(json).toMap();
		map.replaceAll((key, value) -> value instanceof Integer ? Long.valueOf((Integer) value) : value);
		return map;
	}

	public static String mapToJson(Map<String, ?> map) {
		return new JSONObject(map).toString();
	}

	public static String toJSON(Object bean) {
		return toJSONObject(bean).toString();
	}

	private static JSONObject toJSONObject(Object bean) {
		JSONObject json = new JSONObject();
		for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
					try {
						field.setAccessible(true);
						Object value = field.get(bean);
						if (value instanceof Collection) {
							value = new JSONArray((Collection<?>) value);
						} else if (value instanceof Enum) {
							value = ((Enum<?>) value).name();
						} else if (value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String)) {
							value = toJSONObject(value);
						}
						json.put(field.getName(), value);
					} catch (IllegalAccessException e) {
						throw new IllegalArgumentException(field.getName(), e);
					}
				}
			}
		}
		return json;
	}
}
