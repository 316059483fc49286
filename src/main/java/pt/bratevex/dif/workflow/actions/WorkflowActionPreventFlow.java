package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Class that prevents the workflow to execute normally.
 * This should be used for related events that should not tamper with the workflow flow position
 * when executed.
 */
@IoCBindingID("preventFlow")
public class WorkflowActionPreventFlow extends AbstractWorkflowAction {

	@Override
	public String getName() {
		return "Prevent the workflow to continue its normal execution. For events that should not tamper with the flow position when executed.";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, 
			ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, 
			Map<String, Object> params) throws WorkflowException, DataSetException {
		// Succeeds without doing any work. The effect of this action comes entirely from
		// isPreventFlow.
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

	@Override
	public boolean isPreventFlow() {
		// Always true, so running this action leaves the workflow flow position where it was.
		return true;
	}

}
