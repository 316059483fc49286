package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionListItem;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowAliTarget;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.system.JSONUtils;
import pt.bratevex.dif.workflow.actions.ActionContextParameters;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeState;
import pt.bratevex.dif.workflow.bpmn.ConnectionDefinition;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Object model for Action List Item
 */
public class ActionListItemDefinition {

	/**
	 * Reference to its parent Action List
	 */
	private final ActionListDefinition actionList;

	/**
	 * Action list item record
	 */
	private WorkflowActionListItem actionListItemRecord;

	/**
	 * List of targets for the action
	 */
	private List<ActionListItemTargetDefinition> actionListItemTargets = new ArrayList<ActionListItemTargetDefinition>();

	/**
	 * UI connection layout of this action list item
	 */
	private ConnectionDefinition connection = null;

	/**
	 * State definition the action list item changes to
	 */
	private StateDefinition newState;

	/**
	 * Hash map with the list of parameters passed to the action
	 */
	private CaseInsensitiveHashMap<Object> parameters = null;

	/**
	 * Object constructor
	 * 
	 * @param actionList			Reference to its parent Action List
	 * @param actionListItemRecord	Action list item record
	 */
	public ActionListItemDefinition(ActionListDefinition actionList, WorkflowActionListItem actionListItemRecord) {

		// Rebuilds the item from a stored record. Parameters come from its JSON, with one target
		// per stored target record. The new state is looked up by keyword in the parent workflow,
		// and the UI connection is read from its JSON config.
		this.actionList = actionList;
		this.actionListItemRecord = actionListItemRecord;
		this.parameters = new CaseInsensitiveHashMap<Object>();

		// A blank parameter string leaves the map empty. Keys are case-insensitive.
		if (StringUtils.isNotBlank(actionListItemRecord.getParameters()))
			this.parameters.putAll(JSONUtils.jsonToMap(actionListItemRecord.getParameters()));

		actionListItemTargets = new ArrayList<ActionListItemTargetDefinition>();

		if (actionListItemRecord.getWorkflowAliTargets() != null)
			for (WorkflowAliTarget targetRecord : actionListItemRecord.getWorkflowAliTargets()) {
				ActionListItemTargetDefinition targetDefinition = new ActionListItemTargetDefinition(this, targetRecord);
				actionListItemTargets.add(targetDefinition);
			}
		
		if (actionListItemRecord.getWorkflowState() == null) {
			this.newState = null;
		} else {
			String stateKeyword = actionListItemRecord.getWorkflowState().getKeyword();
			this.newState = getActionList().getWorkflow().getState(stateKeyword);
		}
		
		if (StringUtils.isNotBlank(actionListItemRecord.getUiConfig())){
			connection = JSONUtils.fromJSON(actionListItemRecord.getUiConfig(), ConnectionDefinition.class); 
		} 
	}

	/**
	 * Builds a new, unsaved item in memory. Targets and parameters are added afterwards, and
	 * everything is written by persistToDatabase.
	 */
	public ActionListItemDefinition(ActionListDefinition actionList, String actionType, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, Long executionOrder, boolean failActionListOnError) {
		super();
		this.actionList = actionList;
		this.actionListItemRecord = new WorkflowActionListItem();
		this.actionListItemRecord.setActionType(actionType);
		this.actionListItemRecord.setActionItemBusinessId(actionItemBusinessId);
		this.actionListItemRecord.setBusinessFlowActionId(businessFlowActionId);
		this.actionListItemRecord.setBusinessRuleExecutionId(businessRuleExecutionId);
		this.actionListItemRecord.setBusinessAlertId(businessAlertId);
		this.actionListItemRecord.setExecutionOrder(executionOrder);
		this.actionListItemRecord.setFailActionListOnError(failActionListOnError);

		this.parameters = new CaseInsensitiveHashMap<Object>();
		this.newState = newState;
	}
	
	/** Adds the contextual action comment to the parameters
	 * 
	 * @param parameterKey	key for the comment parameter
	 * 
	 * @return self reference
	 */
	public ActionListItemDefinition addActionComment(String parameterKey) {

		// The given key gets the justification substitution variable and key + "Translation" gets
		// its translation. For example, "messageDetails" yields "messageDetails" and
		// "messageDetailsTranslation".
		return this.addParameter(parameterKey, ActionContextParameters.ACTION_JUSTIFICATION.asSubstitutionVar())
				.addParameter(parameterKey + "Translation", ActionContextParameters.ACTION_JUSTIFICATION_TRANSLATION.asSubstitutionVar());
	}

	/**
	 * Adds a new parameter to the hash map
	 * 
	 * @param key		key for the parameter
	 * @param value		value for the parameter
	 * 
	 * @return self reference
	 */
	public ActionListItemDefinition addParameter(String key, Object value) {

		this.parameters.put(key, value);

		// The record's parameter JSON is rewritten on each add, so it matches the map at that
		// moment.
		this.actionListItemRecord.setParameters(JSONUtils.mapToJson(this.parameters));

		return this;
	}

	/** Sets the given parameter key to a substitution variable for the given {@linkplain ActionContextParameters}
	 * 
	 * @param key		key for the parameter
	 * @param variable	context variable
	 * @return self reference
	 */
	public ActionListItemDefinition addParameterFromVariable(String key, ActionContextParameters variable) {
		
		String variableName = "${"+variable.name()+"}";
		
		parameters.put(key, variableName);
		
		this.actionListItemRecord.setParameters(JSONUtils.mapToJson(this.parameters));
		
		return this;
	}

	/**
	 * Adds a new instance of {@link ActionListItemTargetDefinition} to this action list item
	 * 
	 * @param actionListItemTarget		Current target
	 * 
	 * @return self reference
	 */
	public ActionListItemDefinition addTarget(ActionListItemTargetDefinition actionListItemTarget) {

		this.actionListItemTargets.add(actionListItemTarget);

		return this;
	}
	
	/**
	 * Adds target based on a profile instance
	 * 
	 * @param profiles
	 * 
	 * @return self reference
	 */
	public ActionListItemDefinition addTargetProfiles(ProfileDefinition... profiles) {
		
		if (profiles != null) {
			for (ProfileDefinition profile : profiles) {
				
				if (profile != null) {
					ActionListItemTargetDefinition actionListItemTarget = new ActionListItemTargetDefinition(this, null, profile);
					this.actionListItemTargets.add(actionListItemTarget);
				}
			}
		}

		return this;
	}

	/**
	 * Adds target based on a specific user
	 * 
	 * @param userId	User ID
	 * 
	 * @return self reference
	 */
	public ActionListItemDefinition addTargetUser(String userId) {

		ActionListItemTargetDefinition actionListItemTarget = new ActionListItemTargetDefinition(this, userId, null);
		this.actionListItemTargets.add(actionListItemTarget);

		return this;
	}

	/** Adds the parameter to attach the document to the action
	 * @return self reference
	 */
	public ActionListItemDefinition attatchDocument() {
		this.addParameter("attachDocument", true);
		return this;
	}

	public ConnectionDefinition connection() {
		if (connection == null){
			// Placeholder IDs stay until the caller sets the real source and destination. Items of
			// type "changeState" get labels explicitly off.
			this.connection = new ConnectionDefinition("#TO_BE_Defined#","#TO_BE_Defined#");
			if(WorkflowActionChangeState.ID.equalsIgnoreCase(getActionListItemRecord().getActionType())) {
				this.connection.setUseLabel(false);
			}
		}
		return this.connection;
	}

	/** Sets failActionListOnError to true
	 * @return self reference
	 */
	public ActionListItemDefinition failActionOnError() {
		getActionListItemRecord().setFailActionListOnError(true);
		return this;
	}

	public ActionListDefinition getActionList() {
		return actionList;
	}

	public WorkflowActionListItem getActionListItemRecord() {
		return actionListItemRecord;
	}

	public List<ActionListItemTargetDefinition> getActionListItemTargets() {
		return actionListItemTargets;
	}

	public CaseInsensitiveHashMap<Object> getParameters() {
		return parameters;
	}
	/**
	 * removes the parameters to add/give contextual comments
	 * @return self reference
	 */
	public ActionListItemDefinition ommitActionComment() {
		// Removes the two keys addActionComment creates for "messageDetails". Comments added under
		// other keys remain.
		parameters.remove("messageDetails");
		parameters.remove("messageDetailsTranslation");
		this.actionListItemRecord.setParameters(JSONUtils.mapToJson(this.parameters));
		return this;
	}

	
	/**
	 * Persists the current action list item (and its possible targets) to the database
	 * 
	 * @return Persisted action record
	 * 
	 * @throws DataSetException 
	 * 			Exception thrown during the persist process
	 */
	public WorkflowActionListItem persistToDatabase() throws DataSetException {

		// Links the record to the parent list's current record.
		this.actionListItemRecord.setWorkflowActionList(actionList.getActionListRecord());
		
		if (this.newState == null)
			this.actionListItemRecord.setWorkflowState(null);
		else {
			// The state is looked up again by keyword so the saved record references the
			// workflow's own state record. If it is not found, the record's previous state is
			// kept.
			StateDefinition stateFromWorkflow = this.getActionList().getWorkflow().getState(newState.getStateRecord().getKeyword());
			if (stateFromWorkflow != null)
				this.actionListItemRecord.setWorkflowState(stateFromWorkflow.getStateRecord());			
		}
		
		// The connection is stored as JSON in the UI config. Without a connection the config is
		// cleared.
		if (this.connection != null){
			
			JSONObject connectionJson = JSONObject.fromObject(this.connection);	
			actionListItemRecord.setUiConfig(connectionJson.toString());
		} else {
			actionListItemRecord.setUiConfig(null);
		}

		// The inserted record replaces the local one before the targets are saved, so they see the
		// persisted item.
		this.actionListItemRecord = WorkflowActionListItem.getDataSetInstance().insert(this.actionListItemRecord);

		// Targets are always persisted after the item itself.
		for (ActionListItemTargetDefinition actionListItemTarget : actionListItemTargets)
			actionListItemTarget.persistToDatabase();

		return this.actionListItemRecord;
	}
}
