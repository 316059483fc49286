package pt.bratevex.dif.rules.objects.flow;

/**
 * What a flow action returns: its outcome, a value and the exception that made it fail, if any.
 */
public class FlowActionResult<T> {

	private Exception exception;

	private FlowActionResults result;

	private T value;

	public FlowActionResult(FlowActionResults result, T value, Exception exception) {
		this.result = result;
		this.value = value;
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public FlowActionResults getResult() {
		return result;
	}

	public T getValue() {
		return value;
	}
}
