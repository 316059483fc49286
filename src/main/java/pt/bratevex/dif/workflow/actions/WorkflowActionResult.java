/*
 * Holds the outcome of one workflow action: a state, an optional message and exception, and a map
 * of generated context values that callers fill in by chaining addGeneratedContext. The is* checks
 * each compare the state against one enum constant, so exactly one of them is true for a non-null
 * state and none for a null one.
 */
package pt.bratevex.dif.workflow.actions;

import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class WorkflowActionResult {

	private Exception exception;

	private CaseInsensitiveHashMap<Object> generatedContext;

	private String message;

	private WorkflowActionResultState state;

	public WorkflowActionResult(WorkflowActionResultState state) {
		this(state, null, null);
	}

	public WorkflowActionResult(WorkflowActionResultState state, String message) {
		this(state, message, null);
	}

	public WorkflowActionResult(WorkflowActionResultState state, Exception exception) {
		// The message is derived from the exception, so a null exception gives a null message
		// rather than an error.
		this(state, (exception == null ? null : exception.getMessage()), exception);
	}

	public WorkflowActionResult(WorkflowActionResultState state, String message, Exception exception) {
		// Every constructor path ends here, so the generated context map is never null, even when
		// nothing is added.
		this.generatedContext = new CaseInsensitiveHashMap<Object>();
		this.state = state;
		this.message = message;
		this.exception = exception;
	}

	/**
	 * Returns this so several entries can be chained. Keys are case-insensitive, so "Doc" and
	 * "doc" overwrite each other.
	 */
	public WorkflowActionResult addGeneratedContext(String key, Object value) {

		this.generatedContext.put(key, value);

		return this;
	}

	public Exception getException() {
		return exception;
	}

	public CaseInsensitiveHashMap<Object> getGeneratedContext() {
		return generatedContext;
	}

	public String getMessage() {
		return message;
	}

	public WorkflowActionResultState getState() {
		return state;
	}

	public boolean isFailure() {
		return getState() == WorkflowActionResultState.FAILURE;
	}

	public boolean isNotExecuted() {
		return getState() == WorkflowActionResultState.NOT_EXECUTED;
	}

	public boolean isSuccess() {
		return getState() == WorkflowActionResultState.SUCCESS;
	}

	public boolean isWarning() {
		return getState() == WorkflowActionResultState.WARNING;
	}

}
