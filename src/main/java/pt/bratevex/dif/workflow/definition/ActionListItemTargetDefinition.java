/*
 * Wraps one WorkflowAliTarget record, which names the user or profile that an action list item
 * targets. A stored record is resolved through the item, its action list and its workflow into a
 * ProfileDefinition, while a new target is built from a user id and a profile. persistToDatabase
 * sets the item and profile links on the record, then inserts it.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowAliTarget;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.model.dataset.DataSetException;

public class ActionListItemTargetDefinition {
	
	private final ActionListItemDefinition	actionListItem;
	
	private WorkflowAliTarget				actionListItemTargetRecord;
	
	private ProfileDefinition				profile;

	public ActionListItemTargetDefinition(ActionListItemDefinition actionListItem, WorkflowAliTarget actionListItemTargetRecord) {
		
		this.actionListItem				= actionListItem;
		this.actionListItemTargetRecord	= actionListItemTargetRecord;
		
		WorkflowUserProfile profileRecord = actionListItemTargetRecord.getWorkflowUserProfile();
		
		// Goes from the item to its action list and then to the workflow to map the stored profile
		// record onto that workflow's ProfileDefinition.
		profile	= actionListItem.getActionList().getWorkflow().getProfileDefinition(profileRecord);
	}	
	
	/**
	 * The profile may be null; persistToDatabase then stores the target without a profile.
	 */
	public ActionListItemTargetDefinition(ActionListItemDefinition actionListItem, String userID, ProfileDefinition profile) {
		
		this.actionListItem	= actionListItem;
		
		this.actionListItemTargetRecord = new WorkflowAliTarget();
		this.actionListItemTargetRecord.setUserId(userID);
		
		this.profile = profile;
	}

	public ActionListItemDefinition getActionListItem() {
		return actionListItem;
	}

	public WorkflowAliTarget getActionListItemTargetRecord() {
		return actionListItemTargetRecord;
	}

	public ProfileDefinition getProfile() {
		return profile;
	}
	
	public WorkflowAliTarget persistToDatabase() throws DataSetException {
		
		// The item's record is read when this is called, so the owning item should be persisted
		// first for the link to point at the stored record.
		this.actionListItemTargetRecord.setWorkflowActionListItem(getActionListItem().getActionListItemRecord());
		
		if(this.profile == null) {
			this.actionListItemTargetRecord.setWorkflowUserProfile(null);
		}
		else {
			this.actionListItemTargetRecord.setWorkflowUserProfile(profile.getProfileRecord());
		}
		
		// The record is replaced by what insert returns, and that is also the return value.
		this.actionListItemTargetRecord = WorkflowAliTarget.getDataSetInstance().insert(this.actionListItemTargetRecord);
		
		return this.actionListItemTargetRecord;
	}	
	
}
