package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;

/**
 * Stand-in for the framework's error messages of one parameter.
 */
public class ParameterErrorList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
}
