package pt.bratevex.dif.workflow.definition;

/**
 * How the start state of a workflow is triggered.
 */
public enum StartStateTriggerType {

	/**
	 * A human starts the workflow, via screen interaction
	 */
	HUMAN,
	
	/**
	 * The workflow is started via an external event
	 */
	EVENT
	
	;
	
}
