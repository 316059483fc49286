package pt.bratevex.dif.rules.registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The classes handed in by the registrators, in registration order, and by simple name. Names are
 * matched ignoring case, since rule group descriptors lower-case their parent group names.
 */
public class ClassesRegistry {

	private List<Class<?>> classes = new ArrayList<Class<?>>();

	private Map<String, Class<?>> classesByName = new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);

	public void addClass(Class<?> clazz) {
		classes.add(clazz);
		classesByName.put(clazz.getSimpleName(), clazz);
	}

	public List<Class<?>> getClasses() {
		return classes;
	}

	public Map<String, Class<?>> getClassesByName() {
		return classesByName;
	}
}
