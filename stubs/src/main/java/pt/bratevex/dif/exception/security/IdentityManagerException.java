package pt.bratevex.dif.exception.security;

import pt.bratevex.dif.exception.DIFException;

/**
 * Stand-in for the framework's IdentityManagerException.
 */
public class IdentityManagerException extends DIFException {

	private static final long serialVersionUID = 1L;

	public IdentityManagerException(String reason) {
		super(reason);
	}

	public IdentityManagerException(Throwable exception) {
		super(exception);
	}
}
