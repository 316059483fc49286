/*
 * Workflow action, keyed signDocument, that takes a Document ID parameter; when executed it
 * returns a FAILURE result and neither looks up nor changes any document.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("signDocument")
public class WorkflowSignDocumentAction extends AbstractWorkflowDocumentAction { 
	
	@WorkflowParameter(name = "Document ID")
	protected Long						fileBundleFileID	= null;
	
	@Override
	public String getName() {
		
		return "Sign the document";
		
	}
	
	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, 
			WorkflowExecutionContext workflowContext,
			Map<String, Object> params) 
		throws Throwable {
		
		// Reports failure on every call, whatever the document ID or parameters, without using
		// documentRepositoryManager.
		return new WorkflowActionResult(WorkflowActionResultState.FAILURE);
		
	}

}
