package pt.bratevex.dif.exception.controller;

import pt.bratevex.dif.exception.DIFException;

/**
 * Stand-in for the framework's ControllerException.
 */
public class ControllerException extends DIFException {

	private static final long serialVersionUID = 1L;

	public ControllerException(String reason) {
		super(reason);
	}

	public ControllerException(Throwable exception) {
		super(exception);
	}
}
