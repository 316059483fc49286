/*
 * Workflow action, keyed updateDocumentCreationDate. It resolves a repository document through the
 * inherited getDocument, using the Document ID parameter, which may be null. It then replaces the
 * document's creation date with the time of execution and writes the entry back through
 * documentRepositoryManager.
 */
package pt.bratevex.dif.workflow.actions;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Changes the document creation date to the current date.
 */
@IoCBindingID("updateDocumentCreationDate")
public class WorkflowUpdateDocumentActionCreationDate extends AbstractWorkflowDocumentAction { 
	
	@WorkflowParameter(name = "Document ID")
	protected Long						fileBundleFileID	= null;
	
	@Override
	public String getName() {
		
		return "Update the document creation date to the current date";
		
	}
	
	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext,
			Map<String, Object> params) 
		throws Throwable {
		
		DocumentRepositoryEntry document = getDocument(workflowInstance, workflowActionListItem, workflowContext, params, fileBundleFileID);
		// When no document is found, the action fails with a message before any date is changed.
		if (document == null) {
			return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Document does not exist");
		}
		
		// The date is the current time in epoch milliseconds, read when this action runs, so each
		// execution stamps its own moment.
		document.setCreationDate(new Timestamp(new Date().getTime()));
		// Saves the new date; SUCCESS is returned only if this call completes normally.
		documentRepositoryManager.updateDocument(document);
		
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);	
		
	}

}
