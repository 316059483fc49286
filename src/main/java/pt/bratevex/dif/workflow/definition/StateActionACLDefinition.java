/*
 * Wraps a WorkflowStateActionAcl record that grants a user or a profile an action type on a state
 * action, with Execute as the default type. The constructors fill the record in memory only.
 * persistToDatabase then ties the record to its state action record and inserts it, keeping the
 * record the insert returns. getProfile maps the record's user profile back to a ProfileDefinition
 * through the state action's workflow definition.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionAcl;
import pt.bratevex.dif.model.dataset.DataSetException;

public class StateActionACLDefinition {

	private final StateActionDefinition 	stateAction;
	private WorkflowStateActionAcl 			stateActionAclRecord;
	
	
	public StateActionACLDefinition(StateActionDefinition 			stateAction, 
							   	    WorkflowStateActionAcl 	stateActionAclRecord) {
		
		this.stateAction 			= stateAction;
		this.stateActionAclRecord 	= stateActionAclRecord;
		
		// This changes the caller's record: a missing action type becomes Execute in database
		// form, as in the other constructors.
		if (this.stateActionAclRecord.getActionType()==null) {
			this.stateActionAclRecord.setActionType(ActionType.Execute.toDBFormat());
		}
	}

	
	public StateActionACLDefinition(StateActionDefinition stateAction, 
						       		String 			userID) {
	
		this.stateAction 			= stateAction;
		this.stateActionAclRecord 	= new WorkflowStateActionAcl();
		this.stateActionAclRecord.setUserId(userID);
		this.stateActionAclRecord.setActionType(ActionType.Execute.toDBFormat());
	}
	
	
	public StateActionACLDefinition(StateActionDefinition 	stateAction, 
						       		ProfileDefinition 		profile) {
	
		this(stateAction, profile, ActionType.Execute);
	}


	public StateActionACLDefinition(StateActionDefinition 	stateAction, 
									ProfileDefinition 		profile,
									ActionType 				actionType) {
		
		this.stateAction 		   = stateAction;
		this.stateActionAclRecord  = new WorkflowStateActionAcl();
		
		// The profile must not be null, because it is dereferenced here.
		this.stateActionAclRecord.setWorkflowUserProfile(profile.getProfileRecord());
		this.stateActionAclRecord.setActionType(actionType.toDBFormat());
	}

	
	public ProfileDefinition getProfile() {
		
		return getStateAction().getWorkflowDefinition().getProfileDefinition(getStateActionAclRecord().getWorkflowUserProfile());
	}

	
	public StateActionDefinition getStateAction() {
		return stateAction;
	}

	
	public WorkflowStateActionAcl getStateActionAclRecord() {
		return stateActionAclRecord;
	}

	
	public void persistToDatabase() throws DataSetException {
		
		// The link is made at persist time, so it uses whatever record the state action holds at
		// that moment. The record returned by insert then replaces the field.
		stateActionAclRecord.setWorkflowStateAction(stateAction.getStateActionRecord());
		stateActionAclRecord = WorkflowStateActionAcl.getDataSetInstance()
																			  .insert(stateActionAclRecord);
	}
	
}
