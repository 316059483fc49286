/*
 * Builds and stores one dynamic-form record for a workflow definition, using the inherited
 * formRecord and workflowDefinition fields. Either constructor yields a record: one fills a new
 * WorkflowDynamicForm from form ID, business ID and texts, and the other wraps a record that
 * already exists. The description and treePath setters return this so they can be chained, and
 * each one edits that record in place. Nothing is written to storage until persistToDatabase links
 * the record to the workflow and inserts it.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowDynamicForm;
import pt.bratevex.dif.model.dataset.DataSetException;

public class WorkflowDynamicFormDefinition
		extends
			AbstractWorkflowFormDefinition<WorkflowDynamicForm> {

	/**
	 * @param workflowDefinition
	 * @param formID
	 * @param businessID
	 * @param name
	 * @param nameTranslation
	 * @param treePath
	 * @param treePathTranslation
	 * @param description
	 * @param descriptionTranslation
	 */
	public WorkflowDynamicFormDefinition(WorkflowDefinition workflowDefinition,
			String formID, String businessID, String name,
			String nameTranslation, String treePath, String treePathTranslation,
			String description, String descriptionTranslation) {

		super(workflowDefinition);

		// A new record is only built in memory here; the workflow link is still unset until
		// persistToDatabase runs.
		this.formRecord = new WorkflowDynamicForm();
		this.formRecord.setFormId(formID);
		this.formRecord.setName(name);
		this.formRecord.setBusinessId(businessID);
		this.formRecord.setNameTranslation(nameTranslation);
		this.formRecord.setTreePath(treePath);
		this.formRecord.setTreePathTranslation(treePathTranslation);
		this.formRecord.setDescription(description);
		this.formRecord.setDescriptionTranslation(descriptionTranslation);
	}

	/**
	 * @param workflowDefinition
	 * @param workflowDynamicForm
	 */
	public WorkflowDynamicFormDefinition(WorkflowDefinition workflowDefinition,
			WorkflowDynamicForm workflowDynamicForm) {

		super(workflowDefinition);

		// The given record is kept by reference, so later setters change the caller's object as
		// well.
		this.formRecord = workflowDynamicForm;
	}

	/**
	 * @param stageIDToBind
	 */
	public void bindExecutedToStage(String stageIDToBind) {

		// Unlike description and treePath, this returns nothing, so it cannot be chained.
		this.getFormRecord().setBindExecutedToStageId(stageIDToBind);
	}

	/**
	 * @param description
	 * @param descriptionTranslation
	 */
	public WorkflowDynamicFormDefinition description(String description,
			String descriptionTranslation) {

		formRecord.setDescription(description);
		formRecord.setDescriptionTranslation(descriptionTranslation);
		return this;
	}

	@Override
	public WorkflowDynamicForm persistToDatabase() throws DataSetException {

		// The workflow link is read at persist time, so it uses whatever record the workflow
		// definition holds at that moment.
		formRecord.setWorkflow(workflowDefinition.getWorkflowDatabaseRecord());
		// formRecord is replaced by the object insert returns, so later calls and the return value
		// use the inserted record.
		formRecord = WorkflowDynamicForm.getDataSetInstance().insert(
				formRecord);

		return formRecord;
	}

	/**
	 * @param treePath
	 * @param treePathTranslation
	 */
	public WorkflowDynamicFormDefinition treePath(String treePath,
			String treePathTranslation) {

		formRecord.setTreePath(treePath);
		formRecord.setTreePathTranslation(treePathTranslation);
		return this;
	}
}
