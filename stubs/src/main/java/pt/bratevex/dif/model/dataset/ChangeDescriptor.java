package pt.bratevex.dif.model.dataset;

import java.util.Map;

/**
 * Stand-in for the framework's record of a change in a list data set: the operation, the bean and
 * its attribute values before the change.
 */
public class ChangeDescriptor<T> {

	private final T beanInstance;

	private final Map<String, Object> oldValues;

	private final DMLOperation operation;

	ChangeDescriptor(DMLOperation operation, T beanInstance, Map<String, Object> oldValues) {
		this.operation = operation;
		this.beanInstance = beanInstance;
		this.oldValues = oldValues;
	}

	public T getBeanInstance() {
		return beanInstance;
	}

	Map<String, Object> getOldValues() {
		return oldValues;
	}

	public DMLOperation getOperation() {
		return operation;
	}
}
