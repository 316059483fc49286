package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's data set change operations.
 */
public enum DMLOperation {
	DELETE, INSERT, UPDATE
}
