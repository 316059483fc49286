package pt.bratevex.dif.workflow.actions;

/**
 * The send-email action stops early only on states other than SUCCESS and WARNING, so WARNING
 * counts as acceptable there.
 */
public enum WorkflowActionResultState {

	SUCCESS, FAILURE, NOT_EXECUTED,

	/**
	 * The action was only possible to be executed partially with acceptable
	 * changes
	 */
	WARNING;
}
