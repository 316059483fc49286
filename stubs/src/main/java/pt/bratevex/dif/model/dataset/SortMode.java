package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's query sort modes.
 */
public enum SortMode {
	ASCENDING, DESCENDING
}
