/*
 * Enumerates the keys for workflow values that are shared with actions, and their placeholder
 * form.
 */
package pt.bratevex.dif.workflow.actions;

public enum ActionContextParameters {

	WORK_FLOW_INSTANCE_BUSINESS_UID,
	WORK_FLOW_DEFINITION,
	WORKFLOW_INSTANCE_BUSINESS_OBJECT,
	WORKFLOW_CONTEXT,
	WORKFLOW_INSTANCE,
	STATE,
	EXECUTED_ACTION,
	STATE_NAME,
	ACTION_JUSTIFICATION,
	ACTION_JUSTIFICATION_TRANSLATION
	;
	
	/**
	 * Wraps the constant name as a placeholder, so STATE becomes ${STATE}.
	 */
	public String asSubstitutionVar() {
		return "${" + this.name() + "}";
	}
}
