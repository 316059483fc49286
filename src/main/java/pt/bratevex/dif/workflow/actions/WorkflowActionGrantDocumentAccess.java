package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * <p>
 * This workflow action is meant to grant access to a document from the document repository, defined by its unique
 * ID. Its execution always reports a failure.
 * </p>
 *
 * @see AbstractWorkflowAction
 * 
 */
@IoCBindingID(value = "grantDocumentAccess")
public class WorkflowActionGrantDocumentAccess
  extends AbstractWorkflowAction {

  @WorkflowParameter(
    name = "Document ID"
  )
  protected Boolean documentID = false;

  @Override
  public String getName() {

    // This fixed text is returned by every instance and does not depend on the Document ID
    // parameter.
    return "Grant access to view a document in the document repository";
  }

  /**
   * No argument is consulted, so every call yields a new FAILURE result no matter which workflow
   * instance, context or parameters are supplied.
   */
  @Override
  protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem,
      WorkflowExecutionContext workflowContext, Map<String, Object> params)
    throws Throwable {

    return new WorkflowActionResult(WorkflowActionResultState.FAILURE);
  }

}
