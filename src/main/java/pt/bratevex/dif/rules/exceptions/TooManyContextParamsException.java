/*
 * Reports that more context parameters arrived than an initialization accepts, built from either a
 * class descriptor or only its name.
 */
package pt.bratevex.dif.rules.exceptions;

import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;

public class TooManyContextParamsException
	extends InitializationException {

	private static final long serialVersionUID = 1L;

	private static final String TOO_MANY_CONTEXT_PARAMETERS = "Too many context parameters received";
	
	public TooManyContextParamsException(AbstractClassDescriptor descriptor) {
		super(descriptor, TOO_MANY_CONTEXT_PARAMETERS);
	}

	/**
	 * Puts the name and a colon before the fixed text and leaves the descriptor null.
	 */
	public TooManyContextParamsException(String descriptor) {
		super(null, descriptor + ": " + TOO_MANY_CONTEXT_PARAMETERS);
	}
	
}
