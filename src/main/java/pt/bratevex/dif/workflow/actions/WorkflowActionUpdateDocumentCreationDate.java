package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * <p>
 * This workflow action is meant to update the creation date of a document, from the document repository, defined by
 * its unique ID to the current date. Its execution always reports a failure.
 * </p>
 *
 * @see AbstractWorkflowAction
 * 
 */
@IoCBindingID(value = "updateDocumentCreationDate")
public class WorkflowActionUpdateDocumentCreationDate
  extends AbstractWorkflowAction {

  @WorkflowParameter(
    name = "Document ID"
  )
  protected Boolean documentID = false;

  @Override
  public String getName() {

    // Fixed label returned by every instance, regardless of the Document ID parameter value.
    return "Update the document creation date to the current date";
  }

  /**
   * All arguments are ignored, and a new FAILURE result is returned on each call. The outcome does
   * not depend on anything passed in.
   */
  @Override
  protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem,
      WorkflowExecutionContext workflowContext, Map<String, Object> params)
    throws Throwable {

    return new WorkflowActionResult(WorkflowActionResultState.FAILURE);
  }

}
