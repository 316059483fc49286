package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;

/**
 * Adds initial, intermediate and final states to a workflow.
 */
public interface IWorkflowStateContainer {

	/**
	 * Add a state to the workflow
	 * @param keyword the state keyword
	 * @param name the state name
	 */
	public StateDefinition addState(String keyword, String name);

	/**
	 * Adds a state from an existing state record rather than from a keyword and name.
	 */
	public StateDefinition addState(WorkflowState state);

	/**
	 * Add a final state to the workflow
	 * @param keyword the state keyword
	 * @param name the state name
	 * @param isSuccess true if the state represents a successful workflow instance, false otherwise (denial or termination)
	 */
	public StateDefinition addStateFinal(String keyword, String name, boolean isSuccess);

	/**
	 * Add a initial state to the workflow
	 * @param keyword the state keyword
	 * @param name the state name
	 */
	public StateDefinition addStateInitial(String keyword, String name);

}
