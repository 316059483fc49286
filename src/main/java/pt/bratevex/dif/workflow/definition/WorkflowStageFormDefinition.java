/*
 * Builds and stores one stage-bound custom-form record for a workflow definition, mirroring the
 * dynamic-form definition but using WorkflowCustomForm. One constructor fills a new record from
 * stage ID, form name and translated texts; the other wraps a record that already exists. The
 * chainable description and treePath setters edit that record in place, and persistToDatabase
 * links it to the workflow's database record and inserts it.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowCustomForm;
import pt.bratevex.dif.model.dataset.DataSetException;

public class WorkflowStageFormDefinition
		extends
			AbstractWorkflowFormDefinition<WorkflowCustomForm> {

	/**
	 * @param workflowDefinition
	 * @param stageID
	 * @param formName
	 * @param name
	 * @param nameTranslation
	 * @param treePath
	 * @param treePathTranslation
	 * @param description
	 * @param descriptionTranslation
	 */
	public WorkflowStageFormDefinition(WorkflowDefinition workflowDefinition,
			String stageID, String formName, String name,
			String nameTranslation, String treePath, String treePathTranslation,
			String description, String descriptionTranslation) {

		super(workflowDefinition);

		// Only an in-memory record; no workflow link or stored row exists until persistToDatabase.
		this.formRecord = new WorkflowCustomForm();
		this.formRecord.setStageId(stageID);
		this.formRecord.setFormName(formName);
		this.formRecord.setName(name);
		this.formRecord.setNameTranslation(nameTranslation);
		this.formRecord.setTreePath(treePath);
		this.formRecord.setTreePathTranslation(treePathTranslation);
		this.formRecord.setDescription(description);
		this.formRecord.setDescriptionTranslation(descriptionTranslation);
	}

	/**
	 * @param workflowDefinition
	 * @param workflowCustomForm
	 */
	public WorkflowStageFormDefinition(WorkflowDefinition workflowDefinition,
			WorkflowCustomForm workflowCustomForm) {

		super(workflowDefinition);

		// Kept by reference, so setters here also change the caller's object.
		this.formRecord = workflowCustomForm;
	}

	/**
	 * @param stageIDToBind
	 */
	public void bindExecutedToStage(String stageIDToBind) {

		// Returns nothing, unlike the chainable setters.
		this.getFormRecord().setBindExecutedToStageId(stageIDToBind);
	}

	/**
	 * @param description
	 * @param descriptionTranslation
	 */
	public WorkflowStageFormDefinition description(String description,
			String descriptionTranslation) {

		formRecord.setDescription(description);
		formRecord.setDescriptionTranslation(descriptionTranslation);
		return this;
	}

	@Override
	public WorkflowCustomForm persistToDatabase() throws DataSetException {

		formRecord.setWorkflow(workflowDefinition.getWorkflowDatabaseRecord());
		// formRecord becomes the inserted record returned by insert, and later calls work on that
		// record.
		formRecord = WorkflowCustomForm.getDataSetInstance().insert(formRecord);

		return formRecord;
	}

	/**
	 * @param treePath
	 * @param treePathTranslation
	 */
	public WorkflowStageFormDefinition treePath(String treePath,
			String treePathTranslation) {

		formRecord.setTreePath(treePath);
		formRecord.setTreePathTranslation(treePathTranslation);
		return this;
	}
}
