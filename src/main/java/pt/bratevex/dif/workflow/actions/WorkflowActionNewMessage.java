/*
 * Adds an INFO message to the conversation recorded on the workflow instance, through the
 * ConversationManager singleton. The message, its details and their translations come from this
 * action's parameters. When an earlier action left a document under GENERATED_DOC in the shared
 * map, its id is attached; otherwise the message has no document.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.conversation.ConversationManager;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Workflow action that dispatches a new message to the workflow conversation.
 */
@IoCBindingID("newMessage")
public class WorkflowActionNewMessage extends AbstractWorkflowAction {

    @WorkflowParameter(name = "Message details")
	protected String details;
	@WorkflowParameter(name = "Message details translation")
	protected String detailsTranslation;
	@WorkflowParameter(name = "Message")
	protected String message;
	@WorkflowParameter(name = "Message transdlation")
	protected String messageTranslation;

	@Override
	public String getName() {
		return "Add a new message to the workflow message log";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws WorkflowException, DataSetException {
		Long documentID = null;
		// Unlike the change-state actions, no flag controls the attachment: any document found in
		// the map is attached.
		if (params.get(WorkflowActionGenerateReport.GENERATED_DOC) != null) {
			DocumentRepositoryEntry documentRepositoryEntry = (DocumentRepositoryEntry) params.get(WorkflowActionGenerateReport.GENERATED_DOC);
			if (documentRepositoryEntry != null) {
				documentID = documentRepositoryEntry.getId();
			}
		}

		// The conversation id comes from the instance record, and the user description comes from
		// the workflow context.
		ConversationManager.getInstance().addMessageWithDocument(
		        workflowContext.getContext(), 
		        workflowInstance.getWorkflowInstanceRecord().getConversationId(), 
		        MessageType.INFO, 
		        message, 
		        messageTranslation, 
		        details, 
		        detailsTranslation,
		        null,
		        workflowContext.getUserDescription(), 
		        documentID);

		// Nothing is caught here, so any exception from adding the message propagates to the
		// caller instead of becoming a FAILURE result.
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

}
