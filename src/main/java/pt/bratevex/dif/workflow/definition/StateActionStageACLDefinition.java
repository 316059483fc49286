/*
 * Represents one stage access entry for a state action, backed by a WorkflowActionStageAcl record.
 * The entry says which stage is reached, with what parameters, for which user profile, and whether
 * it is read-only. It either builds a new record from explicit values or wraps one already loaded.
 * It answers the IStageACL queries by reading that record. persistToDatabase links the record to
 * the owning state action record, inserts it, and keeps the inserted version.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.StringUtils;

public class StateActionStageACLDefinition implements IStageACL {

	private StateActionDefinition			stateActionDefinition;
	private WorkflowActionStageAcl			stateActionStageAclRecord;
	
	
	/**
	 * Lets subclasses start empty and set the non-final fields themselves.
	 */
	protected StateActionStageACLDefinition() {
		super();
	}


	public StateActionStageACLDefinition(StateActionDefinition 	stateActionDefinition,
									     String					stageID,
										 String 				stageParameters,
										 boolean				readonly,
										 ProfileDefinition		profile) {
		this();

		this.stateActionDefinition 				= stateActionDefinition;
		this.stateActionStageAclRecord 			= new WorkflowActionStageAcl();
		// nvl gets the explicit stageID first and the action definition's own stage ID second.
		// Both arguments are evaluated, so stateActionDefinition must be non-null even when
		// stageID is given.
		this.stateActionStageAclRecord.setStageId(StringUtils.nvl(stageID, stateActionDefinition.getStageID()));
		// Parameters are stored as given, without the nvl fallback that StateStageACLDefinition
		// applies.
		this.stateActionStageAclRecord.setStageParameters(stageParameters);
		this.stateActionStageAclRecord.setReadonly(readonly);
		// A null profile is accepted and stored as a null profile record.
		this.stateActionStageAclRecord.setWorkflowUserProfile(profile == null ? null : profile.getProfileRecord());
	}


	public StateActionStageACLDefinition(StateActionDefinition 		stateActionDefinition,
										 WorkflowActionStageAcl 	aclEntry) {
		this();

		this.stateActionDefinition 				= stateActionDefinition;
		// The loaded record is wrapped as is; no defaults are filled in.
		this.stateActionStageAclRecord 			= aclEntry;
	}


	public StateActionDefinition getStateActionDefinition() {
		return stateActionDefinition;
	}

	
	public WorkflowActionStageAcl getStateActionStageAclRecord() {
		return stateActionStageAclRecord;
	}

	
	public WorkflowDefinition getWorkflowDefinition() {
		return getStateActionDefinition().getWorkflowDefinition();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#getWorkflowUserProfile()
	 */
	@Override
	public WorkflowUserProfile getWorkflowUserProfile() {
		return getStateActionStageAclRecord().getWorkflowUserProfile();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#isReadonly()
	 */
	@Override
	public boolean isReadonly() {
		return getStateActionStageAclRecord().isReadonly();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#getStageID()
	 */
	@Override
	public String getStageID() {
		return getStateActionStageAclRecord().getStageId();
	}


	public WorkflowActionStageAcl persistToDatabase() throws DataSetException {
		
		// The state action link is set only here, just before the insert.
		stateActionStageAclRecord.setWorkflowStateAction(getStateActionDefinition().getStateActionRecord());
		// The record returned by insert replaces the field and is also returned, so later getters
		// read the inserted version.
		stateActionStageAclRecord = WorkflowActionStageAcl.getDataSetInstance()
									   					                             .insert(stateActionStageAclRecord);
		
		return stateActionStageAclRecord;
	}
	

}
