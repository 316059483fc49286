/*
 * Sets a named field of the instance's business object to the configured string value and saves it
 * through the object's data set. Only a missing business object stops the action, as FAILURE or
 * WARNING depending on the list item's failActionListOnError flag. The value itself is not
 * checked, so a null or empty value is passed on as given.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowMessages;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Workflow action that fills a business object field with a configured value.
 */
@IoCBindingID("fillBusinessFieldWithValue")
public class WorkflowActionFillBusinessFieldWithValue extends
        AbstractWorkflowAction {

	/**
	 * String constants with the same names as the two parameter fields.
	 */
	public static final String FIELD_NAME = "fieldName";
	public static final String VALUE = "value"; 
	@WorkflowParameter(name="FieldName")
	protected String fieldName;
	@WorkflowParameter(name="Value")
	protected String value;

	@Override
	public String getName() {
		return "Field a given field name in the workflow instance business table with the specified value";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Exception {
		
		// Sets the severity of the early exit below: true gives FAILURE, false gives WARNING.
		boolean failOnError = workflowActionListItem.getActionListItemRecord().isFailActionListOnError();
		IBeanAttributesDataSet businessObject = (IBeanAttributesDataSet) workflowInstance.getBusinessObject();

		if (businessObject == null) {
			return new WorkflowActionResult(failOnError ? WorkflowActionResultState.FAILURE : WorkflowActionResultState.WARNING, 
			                                WorkflowMessages.getMessage(WorkflowMessages.BUSINESS_OBJECT_NOT_FOUND, 
			                                workflowContext.getContext().getLanguage()));
		}
		
		// fieldName and value come from this action's parameter fields, not from the shared map.
		businessObject.setAttributeFromString(fieldName, value);
		businessObject.getDataSet().update(businessObject);
		
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

}
