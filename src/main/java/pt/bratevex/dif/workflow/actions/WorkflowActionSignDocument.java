package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * <p>
 * This workflow action is meant to sign a document saved in the document repository. Its execution always reports
 * a failure.
 * </p>
 *
 * @see AbstractWorkflowAction
 * 
 */
@IoCBindingID(value = "signDocument")
public class WorkflowActionSignDocument
  extends AbstractWorkflowAction {

  @WorkflowParameter(
    name = "Document ID"
  )
  protected Boolean documentID = false;

  @Override
  public String getName() {

    // Constant label, the same for every instance and independent of the Document ID parameter.
    return "Sign the document";
  }

  /**
   * None of the arguments is read. Each call builds a fresh FAILURE result, whatever instance,
   * context or parameter map the workflow passes.
   */
  @Override
  protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem,
      WorkflowExecutionContext workflowContext, Map<String, Object> params)
    throws Throwable {

    return new WorkflowActionResult(WorkflowActionResultState.FAILURE);
  }

}
