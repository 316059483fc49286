/*
 * Pairs a state action definition with a flag telling whether it is enabled; both are fixed at
 * construction.
 */
package pt.bratevex.dif.workflow.definition;

public class AvailableStateAction {
	
	private StateActionDefinition stateActionDefinition = null;
	private boolean enabled = false;
	
	public AvailableStateAction(StateActionDefinition stateActionDefinition, boolean enabled) {
		this.stateActionDefinition = stateActionDefinition;
		this.enabled = enabled;
	}

	public StateActionDefinition getStateActionDefinition() {
		return stateActionDefinition;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
}
