/*
 * Reports missing mandatory context parameters during initialization, either in general for a
 * class descriptor or for one named parameter.
 */
package pt.bratevex.dif.rules.exceptions;

import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;

public class MissingContextException
	extends InitializationException {

	private final static String MISSING_CONTEXT_PARAMETERS = "Missing mandatory context parameters for initialization";
	
	private final static String MISSING_SPECIFIC_CONTEXT_PARAMETER = "Missing mandatory context parameter";
	
	private static final long serialVersionUID = 1L;

	public MissingContextException(AbstractClassDescriptor descriptor) {
		super(descriptor, MISSING_CONTEXT_PARAMETERS);
	}
	
	/**
	 * Only a name is known here, so the descriptor stays null; for example ("Foo", "user") gives
	 * "Foo: Missing mandatory context parameter user".
	 */
	public MissingContextException(String descriptor, String parameterName) {
		super(null, descriptor + ": " + MISSING_SPECIFIC_CONTEXT_PARAMETER + " " + parameterName);
	}
	
}
