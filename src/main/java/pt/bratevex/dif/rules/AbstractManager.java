/*
 * Reflective helpers shared by the flow and rules managers. They turn named parameter maps into
 * ordered method arguments and positional context values into named maps. They also find an
 * annotated method up the superclass chain and pass context parameters into new instances, while
 * subclasses supply initialize and dumpRegistryToLog.
 */
package pt.bratevex.dif.rules;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.rules.condegen.IContextParameters;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;

public abstract class AbstractManager {

	/**
	 * Orders arguments by the descriptor's parameter names, so names [student, year] with map
	 * {year=2} give [null, 2]. A null map counts as empty.
	 */
	protected Object[] buildExecutionArguments(AbstractMethodDescriptor descriptor, Map<String, Object> parameters) {

		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}

		Object[] args = new Object[descriptor.getParameters().size()];

		int index = 0;
		for (String paramName : descriptor.getParameters()) {
			args[index++] = parameters.get(paramName);
		}

		return args;
	}

	/**
	 * With names [student, year], values ("A1") give {student=A1} and three values throw
	 * TooManyContextParamsException. Fewer values than names leave the remaining names absent.
	 */
	protected Map<String, Object> buildParameterMap(AbstractClassDescriptor classDescriptor, List<String> parameterNames, Object[] parameterValues)
			throws TooManyContextParamsException {

		if (parameterValues.length > parameterNames.size()) {
			throw new TooManyContextParamsException(classDescriptor);
		}

		Map<String, Object> parameterMap = new HashMap<String, Object>();

		for (int i = 0; i < parameterValues.length; i++) {
			parameterMap.put(parameterNames.get(i), parameterValues[i]);
		}

		return parameterMap;
	}

	protected abstract void dumpRegistryToLog();

	/**
	 * Returns the method itself if it is annotated, or else the first matching public superclass
	 * method that carries the annotation. It returns null if a lookup fails, and the last method
	 * examined, without the annotation, when the chain ends, so callers should check the result's
	 * annotation.
	 */
	protected <A extends Annotation> Method findParentMethodAnnotatedBy(Method method, Class<A> annotation) {

		Method parentMethod = method;
		A result = parentMethod.getAnnotation(annotation);

		while (result == null && parentMethod != null) {
			Class<?> parentClass = parentMethod.getDeclaringClass().getSuperclass();

			if (parentClass == null) {
				break;
			}

			try {
				// getMethod also finds inherited public methods, so the next round continues from
				// that method's declaring class.
				parentMethod = parentClass.getMethod(method.getName(), method.getParameterTypes());
			} catch (SecurityException e) {
				parentMethod = null;
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				parentMethod = null;
				e.printStackTrace();
			}

			if (parentMethod != null) {
				result = parentMethod.getAnnotation(annotation);
			}
		}

		return parentMethod;
	}

	public abstract void initialize() throws Exception;

	/**
	 * Acts only when the descriptor declares context parameters, and such an instance must
	 * implement IContextParameters. A null map throws MissingContextException, while an empty map
	 * is passed through.
	 */
	protected void initializeInstanceContext(Object instance, AbstractClassDescriptor instanceDescriptor, Map<String, Object> parameters)
			throws MissingContextException {

		if (!instanceDescriptor.getContextParameters().isEmpty()) {
			HashMap<String, Object> parsedParameters = new HashMap<String, Object>();

			if (parameters != null) {
				for (Map.Entry<String, Object> param : parameters.entrySet()) {
					parsedParameters.put(param.getKey().toLowerCase(), param.getValue());
				}
			}

			if (parameters == null) {
				throw new MissingContextException(instanceDescriptor);
			} else {
				((IContextParameters) instance).initializeContext(parsedParameters);
			}
		}

	}
}
