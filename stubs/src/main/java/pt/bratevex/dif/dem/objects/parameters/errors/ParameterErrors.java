package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's parameter errors of a submitted form, by parameter.
 */
public class ParameterErrors {

	private final Map<String, ParameterErrorList> errors = new HashMap<String, ParameterErrorList>();

	public Map<String, ParameterErrorList> getErrors() {
		return errors;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}
}
