/*
 * Converts workflow action kinds to and from the two-letter codes stored on action records, and
 * compares a kind with a name, a record or a definition. Reading is lenient: any code not listed
 * maps to USER_ACTION.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;

public enum WorkflowActionTypes {

	USER_ACTION,
	AUTO_EXECUTE,
	FORM,
	SUB_PROCRESS,
	SUB_WORKFLOW,
	DOCUMENT_SIGN,
	ON_ERROR;

	public static WorkflowActionTypes fromDB(WorkflowStateAction stateAction) {

		if (stateAction == null) {
			return null;
		}

		return fromDB(stateAction.getActionType());
	}

	public static WorkflowActionTypes fromDB(String dbRepresentation) {

		// A null code throws NullPointerException here, since switching on a null String does.
		switch (dbRepresentation) {

			case "AE":
				return AUTO_EXECUTE;
			case "FM":
				return FORM;
			case "SP":
				return SUB_PROCRESS;
			case "SW":
				return SUB_WORKFLOW;
			case "OE":
				return ON_ERROR;
			case "DS":
				return DOCUMENT_SIGN;
		}

		// Reached for "US" and for any unlisted code, so "XX" also yields USER_ACTION.
		return USER_ACTION;
	}

	/**
	 * Matches the constant name, not the code: "form" equals FORM, "FM" does not.
	 */
	public boolean equals(String type) {

		return this.name().equalsIgnoreCase(type);
	}

	public boolean equals(WorkflowStateAction workflowStateAction) {

		// Compares codes ignoring case, so a stored "fm" equals FORM.
		return workflowStateAction != null && this.toDBRepresentation().equalsIgnoreCase(workflowStateAction.getActionType());
	}

	public boolean equals(StateActionDefinition actionDefinition) {

		return actionDefinition != null && this.equals(actionDefinition.getStateActionRecord());
	}

	public String toDBRepresentation() {

		switch (this) {

			case USER_ACTION:
				return "US";
			case AUTO_EXECUTE:
				return "AE";
			case FORM:
				return "FM";
			case SUB_PROCRESS:
				return "SP";
			case SUB_WORKFLOW:
				return "SW";
			case ON_ERROR:
				return "OE";
			case DOCUMENT_SIGN:
				return "DS";
		}

		// Only reached if a constant has no case above; it yields "US".
		return USER_ACTION.toDBRepresentation();
	}
}
