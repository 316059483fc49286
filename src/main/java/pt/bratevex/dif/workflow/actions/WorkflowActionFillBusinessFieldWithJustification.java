/*
 * Writes the justification given for a state action into a named field of the instance's business
 * object, then saves it through the object's data set. A missing business object or a blank
 * justification stops the action before anything is written. The list item's failActionListOnError
 * flag decides whether that stop is reported as FAILURE or WARNING.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowMessages;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Workflow action that fills a business object field with the state action justification.
 */
@IoCBindingID("fillBusinessFieldWithJustification")
public class WorkflowActionFillBusinessFieldWithJustification extends
        AbstractWorkflowAction {

	public static final String FIELD_NAME = "fieldName";
    
	@WorkflowParameter(name="FieldName")
	protected String fieldName;

	@Override
	public String getName() {
		return "Field a given field name in the workflow instance business table with the filled state action justification";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Exception {
		
		// A true flag gives FAILURE and a false flag gives WARNING, for both early exits below.
		boolean failOnError = workflowActionListItem.getActionListItemRecord().isFailActionListOnError();
		// A non-null business object that does not implement IBeanAttributesDataSet makes this
		// cast throw ClassCastException.
		IBeanAttributesDataSet businessObject = (IBeanAttributesDataSet) workflowInstance.getBusinessObject();

		if (businessObject == null) {
			return new WorkflowActionResult(failOnError ? WorkflowActionResultState.FAILURE : WorkflowActionResultState.WARNING, 
			                                WorkflowMessages.getMessage(WorkflowMessages.BUSINESS_OBJECT_NOT_FOUND, 
			                                workflowContext.getContext().getLanguage()));
		}
		
		// Read from the shared map under the ACTION_JUSTIFICATION name, so the caller must put it
		// there before this action runs.
		String justification = StringUtils.toStringOrNull(params.get(ActionContextParameters.ACTION_JUSTIFICATION.name()));
		
		if (StringUtils.isBlank(justification)) {
		    return new WorkflowActionResult(failOnError ? WorkflowActionResultState.FAILURE : WorkflowActionResultState.WARNING, 
		                                    WorkflowMessages.getMessage(WorkflowMessages.CANNOT_EXECUTE_ACTION_WITHOUT_JUSTIFICATION, 
		                                                                workflowContext.getContext().getLanguage()));
		}
		
		// The field is set on the object first, then update is called on its data set to save the
		// change.
		businessObject.setAttributeFromString(fieldName, justification);
		businessObject.getDataSet().update(businessObject);
		
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

}
