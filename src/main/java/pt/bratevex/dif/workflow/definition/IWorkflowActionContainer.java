package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;

/**
 * Collects the actions and subprocesses of a workflow element; definition problems raise
 * WorkflowInvalidException.
 */
public interface IWorkflowActionContainer {

	public StateActionDefinition addAction(String keyword, String name, String stateID, boolean isAutomatic, boolean addNewLine) throws WorkflowInvalidException;

	public StateActionDefinition addAction(String keyword, String name, String stateID, String label, boolean automatic, boolean addNewLine) throws WorkflowInvalidException;

	public StateActionDefinition addAction(String keyword, boolean automatic) throws WorkflowInvalidException;

	public StateActionDefinition addAction(String keyword, String name, boolean automatic) throws WorkflowInvalidException;

	public StateActionDefinition addAction(StateActionDefinition action) throws WorkflowInvalidException;

	public StateActionDefinition addAutoAction(String keyword, String changeStateTo) throws WorkflowInvalidException;

	public StateActionDefinition addAutoAction(String keyword, String label, String changeStateTo) throws WorkflowInvalidException;

	/**
	 * Add a subprocess to this container, using the name also as keyword
	 * @param name the subprocess name
	 */
	public default SubProcessDefinition addSubProcess(String name) throws WorkflowInvalidException {
		// The name is used as the keyword too, so it must also be a valid and unique keyword.
		return addSubProcess(name, name);
	}

	/**
	 * Add a subprocess to this container
	 * @param keyword the keyword for this subprocess
	 * @param name the subprocess name
	 */
	public SubProcessDefinition addSubProcess(String keyword, String name) throws WorkflowInvalidException;

	/**
	 * Add a subprocess to this container
	 * @param keyword the keyword for this subprocess
	 * @param name the subprocess name
	 * @param prefixChildIdsWithParentIds prefix all child IDs with parent IDs
	 */
	public default SubProcessDefinition addSubProcess(String keyword, String name, boolean prefixChildIdsWithParentIds) throws WorkflowInvalidException {
		// The subprocess is created first, so the prefix flag is applied to an object that already
		// exists.
		SubProcessDefinition newSubProcess = addSubProcess(keyword, name);
		newSubProcess.setPrefixChilds(prefixChildIdsWithParentIds);
		return newSubProcess;
	}

	/**
	 * True when this container defines actions to run on error.
	 */
	boolean hasOnErrorActions();

}
