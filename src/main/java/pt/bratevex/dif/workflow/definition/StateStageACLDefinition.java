/*
 * Represents one stage access entry for a workflow state, backed by a WorkflowStateStageAcl
 * record. The entry holds the stage ID, the stage parameters, the user profile and a read-only
 * flag. New entries take missing stage ID and parameters from the state. Loaded entries are
 * wrapped unchanged. The IStageACL getters read the record. persistToDatabase links the record to
 * the state record before inserting it. A shared constant also provides an IStageACL that carries
 * no profile or stage at all.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.StringUtils;

public class StateStageACLDefinition implements IStageACL {

	/**
	 * Shared stateless instance that reports no profile, no stage ID and read-only false.
	 */
	public static final IStageACL NO_VALIDATION_NEEDED_RESULT = new IStageACL() {

		@Override
		public WorkflowUserProfile getWorkflowUserProfile() {
			return null;
		}

		@Override
		public boolean isReadonly() {
			return false;
		}

		@Override
		public String getStageID() {
			return null;
		}

	};

	private StateDefinition				stateDefinition;
	private WorkflowStateStageAcl		stateStageAclRecord;
	
	
	/**
	 * Lets subclasses start empty and set the non-final fields themselves.
	 */
	protected StateStageACLDefinition() {
		super();
	}
	

	public StateStageACLDefinition(StateDefinition 		stateDefinition,
								   String				stageID,
								   String				stageParameters,
								   boolean				readonly,
								   ProfileDefinition	profile) {
		this();
		
		this.stateDefinition 			 = stateDefinition;
		this.stateStageAclRecord 		 = new WorkflowStateStageAcl();
		// Stage ID and parameters each fall back to the state's own values through nvl. Both
		// arguments are evaluated, so stateDefinition and its state record are read even when
		// explicit values are supplied.
		this.stateStageAclRecord.setStageId(StringUtils.nvl(stageID, stateDefinition.getStageID()));
		this.stateStageAclRecord.setStageParameters(StringUtils.nvl(stageParameters, stateDefinition.getStateRecord().getStageParameters()));
		this.stateStageAclRecord.setReadonly(readonly);
		// A null profile is accepted and stored as a null profile record.
		this.stateStageAclRecord.setWorkflowUserProfile(profile == null ? null : profile.getProfileRecord());
	}


	public StateStageACLDefinition(StateDefinition 			stateDefinition,
								   WorkflowStateStageAcl	aclEntry) {
		this();
		
		this.stateDefinition 	  		 = stateDefinition;
		this.stateStageAclRecord  		 = aclEntry;
	}


	public StateDefinition getStateDefinition() {
		return stateDefinition;
	}

	
	public WorkflowStateStageAcl getStateStageAclRecord() {
		return stateStageAclRecord;
	}

	
	public WorkflowDefinition getWorkflowDefinition() {
		// Reaches the workflow through the state's getWorkflow, whereas the action-stage class
		// goes through getWorkflowDefinition.
		return getStateDefinition().getWorkflow();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#getWorkflowUserProfile()
	 */
	@Override
	public WorkflowUserProfile getWorkflowUserProfile() {
		return getStateStageAclRecord().getWorkflowUserProfile();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#isReadonly()
	 */
	@Override
	public boolean isReadonly() {
		return getStateStageAclRecord().isReadonly();
	}


	/* (non-Javadoc)
	 * @see pt.bratevex.dif.workflow.definition.IStageACL#getStageID()
	 */
	@Override
	public String getStageID() {
		return getStateStageAclRecord().getStageId();
	}


	public WorkflowStateStageAcl persistToDatabase() throws DataSetException {
		
		// The state link is set only at persist time, so a record built in memory has no state
		// until then.
		stateStageAclRecord.setWorkflowState(getStateDefinition().getStateRecord());
		// The inserted record replaces the field and is returned, so callers and later getters
		// share the same stored version.
		stateStageAclRecord = WorkflowStateStageAcl.getDataSetInstance()
									.insert(stateStageAclRecord);
		
		return stateStageAclRecord;
	}
	

}
