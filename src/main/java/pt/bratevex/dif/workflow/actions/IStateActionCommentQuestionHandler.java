/*
 * Contract for handlers that pose a question tied to a state action and then act on the
 * justification text the user gives, together with its translation.
 */
package pt.bratevex.dif.workflow.actions;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;

public interface IStateActionCommentQuestionHandler {
	
	/**
	 * Returns null unless a handler overrides it, so by default no comment text is pre-filled.
	 */
	default public String getDefaultComment () {
		return null;
	}

	public String getQuestionDescription();
	
	public String getQuestionTitle();
	
	public void initialize (WorkflowAPIInstance workflowAPIInstance,
							WorkflowExecutionContext workflowContext,
							StateActionDefinition stateActionDefinition);
	
	void processJustification (IDIFContext context, String justification, String justificationTranslation);
	
}
