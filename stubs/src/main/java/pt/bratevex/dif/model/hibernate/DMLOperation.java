package pt.bratevex.dif.model.hibernate;

/**
 * Stand-in for the framework's model trigger operations; ALL registers a trigger for every one.
 */
public enum DMLOperation {
	ALL, DELETE, INSERT, UPDATE
}
