package pt.bratevex.dif.rules.objects.rules;

/**
 * What an execution rule returns: success, a result value and the exception that made it fail, if
 * any. Not to be confused with the {@link RuleDescriptor}.
 */
public class RuleResult<T> {

	private Exception exception;

	private T result;

	private boolean success;

	public RuleResult(boolean success) {
		this.success = success;
	}

	public RuleResult(boolean success, T result) {
		this.success = success;
		this.result = result;
	}

	/**
	 * A failed result.
	 */
	public RuleResult(Exception exception) {
		this.success = false;
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public T getResult() {
		return result;
	}

	public boolean isSuccess() {
		return success;
	}
}
