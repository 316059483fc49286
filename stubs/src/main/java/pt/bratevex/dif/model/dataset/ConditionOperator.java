package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's query condition operators: how the conditions of a filter set join.
 */
public enum ConditionOperator {
	AND, OR
}
