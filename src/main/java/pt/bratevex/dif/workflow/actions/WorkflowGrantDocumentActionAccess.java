/*
 * Workflow action, keyed grantDocumentAccess, that makes a document-repository entry viewable. It
 * resolves the entry through the inherited getDocument, passing the Document ID parameter, which
 * may be null. It then sets the viewable flag on the entry and writes the entry back through
 * documentRepositoryManager.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("grantDocumentAccess")
public class WorkflowGrantDocumentActionAccess extends AbstractWorkflowDocumentAction { 
	
	@WorkflowParameter(name = "Document ID")
	protected Long						fileBundleFileID	= null;
	
	@Override
	public String getName() {
		
		return "Grant access to view a document in the document repository";
		
	}
	
	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext,
			Map<String, Object> params) 
		throws Throwable {
		
		DocumentRepositoryEntry document = getDocument(workflowInstance, workflowActionListItem, workflowContext, params, fileBundleFileID);
		// A missing document ends the action as FAILURE with a message, and nothing is written to
		// the repository.
		if (document == null) {
			return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Document does not exist");
		}
		
		document.setViewable(true);
		// Saves the changed flag; SUCCESS is returned only after this call completes without
		// throwing.
		documentRepositoryManager.updateDocument(document);
		
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);	
		
	}

}
