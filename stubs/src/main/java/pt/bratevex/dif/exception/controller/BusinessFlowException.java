package pt.bratevex.dif.exception.controller;

import pt.bratevex.dif.exception.DIFException;

/**
 * Stand-in for the framework's BusinessFlowException.
 */
public class BusinessFlowException extends DIFException {

	private static final long serialVersionUID = 1L;

	public BusinessFlowException(String reason) {
		super(reason);
	}

	public BusinessFlowException(Throwable exception) {
		super(exception);
	}
}
