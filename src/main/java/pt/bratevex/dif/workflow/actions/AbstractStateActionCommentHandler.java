/*
 * Holds the workflow instance, execution context and state action definition passed to initialize,
 * so concrete comment-question handlers can reach them through protected getters. initialize must
 * run before any getter is used; until then each getter returns null.
 */
package pt.bratevex.dif.workflow.actions;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;

public abstract class AbstractStateActionCommentHandler implements IStateActionCommentQuestionHandler {

	private StateActionDefinition	stateActionDefinition;
	private WorkflowAPIInstance		workflowAPIInstance;
	private WorkflowExecutionContext workflowContext;
	
	protected StateActionDefinition getStateActionDefinition() {
		return stateActionDefinition;
	}
	
	protected WorkflowAPIInstance getWorkflowAPIInstance() {
		return workflowAPIInstance;
	}
	
	protected WorkflowExecutionContext getWorkflowContext() {
		return workflowContext;
	}
	
	/**
	 * Stores the three arguments as given. A second call replaces all three values together.
	 */
	@Override
	public void initialize(WorkflowAPIInstance workflowAPIInstance,
						   WorkflowExecutionContext workflowContext,
						   StateActionDefinition stateActionDefinition) {
		this.workflowAPIInstance = workflowAPIInstance;
		this.workflowContext = workflowContext;
		this.stateActionDefinition = stateActionDefinition;
	}
}
