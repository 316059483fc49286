/*
 * Ties a stage ID to a workflow user profile and whether that access is read-only.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;

public interface IStageACL {

	public WorkflowUserProfile getWorkflowUserProfile();

	public boolean isReadonly();

	public String getStageID();

}
