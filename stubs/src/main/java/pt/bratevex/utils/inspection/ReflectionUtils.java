package pt.bratevex.utils.inspection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the utility library's reflection helpers.
 */
public class ReflectionUtils {

	/**
	 * The {@link Named} value of each parameter, in order; null for a parameter without one.
	 */
	public static List<String> getMethodParameterNames(Method method) {
		List<String> names = new ArrayList<String>();
		for (Annotation[] annotations : method.getParameterAnnotations()) {
			String name = null;
			for (Annotation annotation : annotations) {
				if (annotation instanceof Named) {
					name = ((Named) annotation).value();
				}
			}
			names.add(name);
		}
		return names;
	}
}
