/*
 * Checked exception for failed initialization that keeps the descriptor involved beside the
 * message and cause; each constructor hands the reason or cause to Exception, then stores the
 * descriptor.
 */
package pt.bratevex.dif.rules.exceptions;

import pt.bratevex.dif.rules.objects.AbstractDescriptor;

public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	private AbstractDescriptor descriptor;

	public InitializationException(AbstractDescriptor descriptor, String reason) {
		super(reason);
		this.descriptor = descriptor;
	}

	public InitializationException(AbstractDescriptor descriptor, String reason, Throwable exception) {
		super(reason, exception);
		this.descriptor = descriptor;
	}

	public InitializationException(AbstractDescriptor descriptor, Throwable exception) {
		super(exception);
		this.descriptor = descriptor;
	}

	/**
	 * May return null, since the name-based subclass constructors pass no descriptor.
	 */
	public AbstractDescriptor getDescriptor() {
		return descriptor;
	}

	
}
