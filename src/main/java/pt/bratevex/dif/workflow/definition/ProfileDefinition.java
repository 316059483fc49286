/*
 * Wraps a WorkflowUserProfile record together with the workflow it belongs to, either building a
 * fresh record from a name, group and business ID settings or adopting an existing record. Fluent
 * calls such as canCreateNewInstance change the record in place, and persistToDatabase links it to
 * the workflow's database record and inserts it, keeping the stored record in place of the old
 * one.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.StringUtils;

public class ProfileDefinition {

	/**
	 * Protected, so subclasses can reach the owning workflow directly.
	 */
	protected WorkflowDefinition	workflow;
	private WorkflowUserProfile		profileRecord;

	public ProfileDefinition(WorkflowDefinition workflow, String name, String groupID,
			String profileBusinessID, String profileBusinessIDParams) {
		this.workflow = workflow;
		profileRecord = new WorkflowUserProfile();

		profileRecord.setName(name);
		profileRecord.setGroupId(groupID);
		profileRecord.setProfileBusinessId(profileBusinessID);
		profileRecord.setProfileBusinessIdParams(profileBusinessIDParams);
	}

	public ProfileDefinition(WorkflowDefinition workflow, WorkflowUserProfile profileRecord) {
		this.workflow = workflow;
		this.profileRecord = profileRecord;
	}

	/**
	 * Marks the record as allowed to start new workflow instances and returns this so calls can be
	 * chained.
	 */
	public ProfileDefinition canCreateNewInstance() {
		getProfileRecord().setCanStartNewWkfInstance(true);

		return this;
	}

	public WorkflowUserProfile getProfileRecord() {
		return profileRecord;
	}

	public void setProfileRecord(WorkflowUserProfile profileRecord) {
		this.profileRecord = profileRecord;
	}

	public WorkflowDefinition getWorkflow() {
		return workflow;
	}

	/**
	 * The workflow's database record must be available first, since it becomes the profile's
	 * owner; the record returned by the insert replaces the held one, so later getProfileRecord
	 * calls see the stored version.
	 */
	public WorkflowUserProfile persistToDatabase() throws DataSetException {
		profileRecord.setWorkflow(getWorkflow().getWorkflowDatabaseRecord());
		profileRecord = WorkflowUserProfile.getDataSetInstance().insert(profileRecord);
		return profileRecord;
	}

	public boolean validateUsersGroudID() {
		// True only when a non-blank group ID is set on the record.
		return StringUtils.isNotBlank(profileRecord.getGroupId());
	}

}
