package pt.bratevex.dif.workflow.definition;

public enum ActionType {

	/**
	 * All actions specified are logged and executed
	 */
	Execute,

	/**
	 * No actions specified are executed. Just logged.
	 */
	LogActionOnly,

	/**
	 * If all available users of the profile executed the action then execute all actions otherwise just log.
	 */
	ExecuteOnlyWhenAllUsersOfProfileExecutedAction;

	/**
	 * Maps the one-character codes E, L and A. Any other value, including null, gives null. Keep
	 * these codes in step with toDBFormat.
	 */
	public static ActionType fromDBFormat(Character dbRepresentation) {

		if (new Character('E').equals(dbRepresentation)) {
			return Execute;
		} else if (new Character('L').equals(dbRepresentation)) {
			return LogActionOnly;
		} else if (new Character('A').equals(dbRepresentation)) {
			return ExecuteOnlyWhenAllUsersOfProfileExecutedAction;
		} else {
			return null;
		}
	}

	/**
	 * The inverse of fromDBFormat; every current constant has a code.
	 */
	public Character toDBFormat() {

		switch (this) {
			case Execute :
				return new Character('E');

			case LogActionOnly :
				return new Character('L');

			case ExecuteOnlyWhenAllUsersOfProfileExecutedAction :
				return new Character('A');

			default :
				return null;
		}
	}

}
