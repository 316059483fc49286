/*
 * Base for workflow forms that holds the owning workflow definition and a form record. A form is
 * dynamic only when it is a WorkflowDynamicFormDefinition; any other subclass is a stage form.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.utils.common.IBeanAttributes;

public abstract class AbstractWorkflowFormDefinition<T extends IBeanAttributes> implements IWorkflowFormDefinition<T>{
	
	protected final WorkflowDefinition workflowDefinition;
	
	/**
	 * Stays null until a subclass assigns it.
	 */
	protected T formRecord;
	
	public AbstractWorkflowFormDefinition(WorkflowDefinition workflowDefinition) {
		this.workflowDefinition = workflowDefinition;
	}
	
	@Override
	public T getFormRecord() {
		return this.formRecord;
	}
	
	@Override
	public final boolean isDynamicForm() {
		return this instanceof WorkflowDynamicFormDefinition;
	}
	
	@Override
	public final boolean isStageForm() {
		return !isDynamicForm();
	}
}
