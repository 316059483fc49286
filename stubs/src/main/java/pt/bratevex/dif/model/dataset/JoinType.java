package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's query join types.
 */
public enum JoinType {
	LEFT_OUTER_JOIN, NORMAL
}
