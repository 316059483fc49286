package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.actions.WorkflowActionLinkStateAction;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Workflow predefined state
 */
public class StateDefinition implements IWorkflowActionContainer {

	private final WorkflowDefinition			workflow;

	private Map<String, StateActionDefinition>	actions				= new LinkedHashMap<String, StateActionDefinition>();

	private boolean								prefixChilds;

	private String								prefixValue			= null;

	private WorkflowState						stateRecord;

	private List<StateStageACLDefinition>		stateStageACLs		= new ArrayList<StateStageACLDefinition>();

	/**
	 * Designer UI configuration data
	 */
	private UIElementPosition					uiConfiguration;

	public StateDefinition(WorkflowDefinition workflow, String name, String keyword, boolean isInitial, boolean isFinal) {
		this.workflow = workflow;
		this.stateRecord = new WorkflowState();
		this.stateRecord.setKeyword(keyword);
		this.stateRecord.setName(name);
		this.stateRecord.setIsInitial(isInitial);
		this.stateRecord.setIsFinal(isFinal);
		this.stateRecord.setIsGeneratePrivateMessage(workflow.isDefaultStatePrivateMessage());
		// A blank UI config leaves the position unset. position() creates one lazily, and
		// persistToDatabase then writes it back as the state's UI config.
		this.uiConfiguration = StringUtils.isBlank(this.stateRecord.getUiConfig()) ? null :
			JSONUtils.fromJSON(this.stateRecord.getUiConfig(), UIElementPosition.class);
	}

	public StateDefinition(WorkflowDefinition workflow, WorkflowState stateRecord) {
		this.workflow = workflow;
		this.stateRecord = stateRecord;
		// The returned name is discarded. The call only touches the sub process of the loaded
		// record while this definition is built.
		if (this.stateRecord.getWorkflowSubProcess() != null) {
			this.stateRecord.getWorkflowSubProcess().getName();
		}

		this.stateStageACLs = new ArrayList<StateStageACLDefinition>();
		// ACL entries are sorted by id so analyzeACLs always scans them in the same order. The
		// order decides which matching profile entry wins.
		for (WorkflowStateStageAcl aclEntry : CollectionUtils.sortListById(stateRecord.getWorkflowStateStageAcls())) {
			this.stateStageACLs.add(new StateStageACLDefinition(this, aclEntry));
		}
		List<WorkflowStateAction> actionList = new ArrayList<WorkflowStateAction>(stateRecord.getWorkflowStateActions());
		// Actions are inserted already sorted, and the LinkedHashMap keeps that order. The key is
		// the keyword, falling back to the name when the keyword is null. A repeated key replaces
		// the earlier action but keeps the earlier position.
		WorkflowManager.sortActions(actionList, true);
		for (WorkflowStateAction action : actionList) {
			this.actions.put(StringUtils.nvl(action.getKeyword(), action.getName()), new StateActionDefinition(this, action));
		}
		this.uiConfiguration = StringUtils.isBlank(this.stateRecord.getUiConfig()) ? null :
			JSONUtils.fromJSON(this.stateRecord.getUiConfig(), UIElementPosition.class);
	}

	/**
	 * Analyze the specified ACL list an decides which can be used for a specific user
	 *
	 * @param stageID
	 * @param aclList
	 * @param workflowAPIInstance
	 * @param context
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws IdentityManagerException
	 */
	public static <T extends IStageACL> T analyzeACLs(String stageID, List<T> aclList, WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext context) throws DataSetException, WorkflowException, IdentityManagerException {
		// Picks the ACL for the current user. A null stageID matches entries of every stage, and
		// other stage ids match ignoring case. The first matching writable profile entry wins
		// outright. A matching read-only profile entry stops the scan and beats any public entry,
		// even a writable one. Among public entries (no profile or a blank business id), a
		// writable one is kept once found, and a read-only one is replaced by any later public
		// entry. An empty list, or one with no match, returns null.
		T publicACL = null;
		T profileReadonlyACL = null;

		for (T acl : aclList) {
			if ((stageID == null) || stageID.equalsIgnoreCase(acl.getStageID())) {

				WorkflowUserProfile profileRecord = acl.getWorkflowUserProfile();

				String profileBusinessID = (profileRecord == null) ? null : profileRecord.getProfileBusinessId();

				if (StringUtils.isBlank(profileBusinessID)) {
					if ((publicACL == null) || publicACL.isReadonly()) {
						// Nenhuma ACL ainda definida ou a anterior era apenas de leitura → reemplaza
						publicACL = acl;
					}
				} else {
					AbstractProfileDefinition profile = (AbstractProfileDefinition) workflowAPIInstance.getWorkflow()
																		   .getProfileDefinitionByBusinessID(profileBusinessID);

					if ((profile != null) && profile.validateProfile(workflowAPIInstance, context)) {

						if (!acl.isReadonly()) {
							return acl;
						}

						// Later entries are never looked at, even writable entries for other
						// profiles the user also holds.
						profileReadonlyACL = acl; // Força saida
						break;
					}
				}
			}
		}

		if (profileReadonlyACL != null) {
			return profileReadonlyACL;
		}
		return publicACL;
	}

	@Deprecated
	@Override
	public StateActionDefinition addAction(String name, String iconImagePath, String businessRuleConditionID,
			boolean showIfConditionFails, boolean mustComment) throws WorkflowInvalidException {
		return addAction(name, name, iconImagePath, businessRuleConditionID, showIfConditionFails, mustComment);
	}

	@Override
	public StateActionDefinition addAction(String keyword, String name, String iconImagePath, String businessRuleConditionID, boolean showIfConditionFails,
			boolean mustComment) throws WorkflowInvalidException {
		StateActionDefinition action;

		// The prefix applies only to actions added after setPrefix. Keys already in the map are
		// left as they were.
		if (prefixChilds) {
			keyword = prefixValue + keyword;
		}

		action = new StateActionDefinition(this, keyword, name, iconImagePath, businessRuleConditionID, showIfConditionFails, mustComment, false);
		return innerAddAction(action);
	}

	@Deprecated
	@Override
	public StateActionDefinition addAction(String name, boolean mustComment) throws WorkflowInvalidException {
		return addAction(name, name, mustComment);
	}

	@Override
	public StateActionDefinition addAction(String keyword, String name, boolean mustComment) throws WorkflowInvalidException {
		return addAction(keyword, name, null, null, true, mustComment);
	}

	@Override
	public StateActionDefinition addAction(StateActionDefinition stateAction) throws WorkflowInvalidException {
		if (prefixChilds) {
			// This rewrites the keyword on the caller's own action record, not on a copy.
			stateAction.getStateActionRecord().setKeyword(prefixValue + stateAction.getStateActionRecord().getKeyword());
		}

		return innerAddAction(stateAction);
	}

	@Deprecated
	@Override
	public StateActionDefinition addAutoAction(String name, String businessRuleConditionID) throws WorkflowInvalidException {
		return addAutoAction(name, name, businessRuleConditionID);
	}

	@Override
	public StateActionDefinition addAutoAction(String keyword, String name, String businessRuleConditionID) throws WorkflowInvalidException {
		StateActionDefinition action;

		if (prefixChilds) {
			keyword = prefixValue + keyword;
		}

		action = new StateActionDefinition(this, keyword, name, null, businessRuleConditionID, false, false, true);

		return innerAddAction(action);
	}

	@Deprecated
	public StateActionDefinition addAutoAction(String name) throws WorkflowInvalidException {
		return addAutoAction(name, name, null);
	}

	/**
	 * Auxiliary method to add a workflow designer sub process action
	 *
	 * @param keyword
	 * @param name
	 * @return
	 * @throws WorkflowInvalidException
	 */
	@Override
	public SubProcessDefinition addSubProcess(String keyword, String name) throws WorkflowInvalidException {
		StateActionDefinition stateAction = addAction(keyword, name, false);

		return new SubProcessDefinition(stateAction);
	}

	@Override
	public SubProcessDefinition addSubProcess(String keyword, String name, boolean prefixChildren) throws WorkflowInvalidException {
		SubProcessDefinition subProcess = addSubProcess(keyword, name);
		subProcess.setPrefixChilds(prefixChildren);

		return subProcess;
	}

	@Deprecated
	public TriggeredStateActionDefinition addTriggeredAction(String name) {
		return addTriggeredAction(name, name);
	}

	/**
	 * Add a schedule/web service/custom triggered action
	 *
	 * @param keyword
	 * @param name
	 * @return
	 */
	public TriggeredStateActionDefinition addTriggeredAction(String keyword, String name) {
		TriggeredStateActionDefinition action;

		// Triggered actions go straight into the map without the single-action check in
		// innerAddAction. An existing action with the same keyword is replaced.
		if (prefixChilds) {
			keyword = prefixValue + keyword;
		}

		action = new TriggeredStateActionDefinition(this, keyword, name);
		actions.put(keyword, action);

		return action;
	}

	/**
	 * Bind the stage ID to this state without stage parameters
	 *
	 * @param stageID
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID) throws WorkflowException {
		return bindToStage(stageID, (String) null);
	}

	/**
	 * Bind the stage ID to this state
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID, Map<String, ?> stageParameters) throws WorkflowException {
		return bindToStage(stageID, CollectionUtils.keyValueMapToString(stageParameters));
	}

	/**
	 * Bind the stage ID to this state
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID, String stageParameters) throws WorkflowException {
		return innerStageACL(stageID, stageParameters, false, (ProfileDefinition[]) null);
	}

	/**
	 * Bind the stage ID to the specified profiles
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @param profiles One or more profile IDs with acces to the stage. If not present, grants access by anybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID, Map<String, ?> stageParameters, ProfileDefinition... profiles) throws WorkflowException {
		return bindToStage(stageID, CollectionUtils.keyValueMapToString(stageParameters), profiles);
	}

	/**
	 * Bind the stage ID to the specified profiles
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @param profiles One or more profile IDs with acces to the stage. If not present, grants access by anybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID, String stageParameters, ProfileDefinition... profiles) throws WorkflowException {
		return innerStageACL(stageID, stageParameters, false, profiles);
	}

	/**
	 * Bind the stage ID to the specified profiles without stage parameters
	 *
	 * @param stageID
	 * @param profiles One or more profile IDs with acces to the stage. If not present, grants access by anybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStage(String stageID, ProfileDefinition... profiles) throws WorkflowException {
		return bindToStage(stageID, (String) null, profiles);
	}

	/**
	 * Bind the stage ID to the specified profiles as read only
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @param profiles One or more profile IDs with acces to the stage. If not present, will give readonly access to everybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStageReadonly(String stageID, Map<String, ?> stageParameters, ProfileDefinition... profiles) throws WorkflowException {
		return bindToStageReadonly(stageID, CollectionUtils.keyValueMapToString(stageParameters), profiles);
	}

	/**
	 * Bind the stage ID to the specified profiles as read only
	 *
	 * @param stageID
	 * @param stageParameters The stage parameters to use with this stage
	 * @param profiles One or more profile IDs with acces to the stage. If not present, will give readonly access to everybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStageReadonly(String stageID, String stageParameters, ProfileDefinition... profiles) throws WorkflowException {
		return innerStageACL(stageID, stageParameters, true, profiles);
	}

	/**
	 * Bind the stage ID to the specified profiles as read only
	 *
	 * @param stageID
	 * @param profiles One or more profile IDs with acces to the stage. If not present, will give readonly access to everybody
	 * @return
	 * @throws WorkflowException
	 */
	public StateDefinition bindToStageReadonly(String stageID, ProfileDefinition... profiles) throws WorkflowException {
		return bindToStageReadonly(stageID, (String) null, profiles);
	}

	/**
	 * Generate a private message bound to the specified profiles. Inherit DIF security for access to the message.
	 *
	 * @param profiles
	 */
	public StateDefinition generatePrivateMessage(ProfileDefinition... profiles) {
		List<String> profileIDs = new ArrayList<String>();

		for (ProfileDefinition profile : profiles) {
			profileIDs.add(profile.getProfileRecord().getProfileBusinessId());
		}

		getStateRecord().setIsGeneratePrivateMessage(true);
		getStateRecord().setPrivateMessageAcl(CollectionUtils.listToCommaSeparatedString(profileIDs));

		return this;
	}

	/**
	 * The generated messages are public to anyone with access to the workflows this state is included
	 */
	public StateDefinition generatePublicMessage() {
		getStateRecord().setIsGeneratePrivateMessage(false);

		return this;
	}

	/**
	 * Get an action by keyword
	 *
	 * @param actionKeyword
	 * @return
	 */
	public StateActionDefinition getAction(String actionKeyword) {
		// This is an exact, case-sensitive key lookup, unlike the case-insensitive map returned by
		// getActionsForAction.
		return getAllActions().get(actionKeyword);
	}

	/**
	 * List the actions available for a parent action. Includes the linked state action definition that shares the same parent of the specified action.
	 * Linked actions are included in the response
	 *
	 * @param parentStateAction
	 * @return
	 */
	public Map<String, StateActionDefinition> getActionsForAction(StateActionDefinition parentStateAction) {
		return getActionsForAction(parentStateAction, true);
	}

	/**
	 * List the actions available for a parent action. Allows to chose if linked actions should be listed
	 *
	 * @param parentStateAction
	 * @param includeLinkedActions
	 * @return
	 */
	public Map<String, StateActionDefinition> getActionsForAction(StateActionDefinition parentStateAction, boolean includeLinkedActions) {

		// Keys here are case-insensitive, so a linked action added below can overwrite a direct
		// action whose key differs only in case.
		Map<String, StateActionDefinition> actionsFound = new CaseInsensitiveHashMap();

		// Add all direct actions that match the specified parent action
		for (Map.Entry<String, StateActionDefinition> actionEntry : getAllActions().entrySet()) {
			boolean addIt;

			// With no parent, only actions whose record has no parent action are direct. With a
			// parent, the parent keywords are compared case-sensitively.
			addIt = (parentStateAction == null) && (actionEntry.getValue().getStateActionRecord().getWorkflowStateAction() == null);
			addIt = addIt ||
					(parentStateAction != null) && (actionEntry.getValue().getStateActionRecord().getWorkflowStateAction() != null)
					&&
					parentStateAction.getStateActionRecord().getKeyword().equals(
							actionEntry.getValue().getStateActionRecord().getWorkflowStateAction().getKeyword());

			if (addIt) {
				actionsFound.put(actionEntry.getKey(), actionEntry.getValue());
			}
		}

		if (includeLinkedActions && (parentStateAction != null)) {

			// Add all the linked actions for execution from this action
			if ((parentStateAction.getActionItems() != null) && (!parentStateAction.getActionItems().isEmpty())) {

				for (ActionListItemDefinition actionItem : parentStateAction.getActionItems()) {
					// A linked item names a destination state ("newState") and an action in it
					// ("stateAction"). The item is skipped when either one cannot be resolved. It
					// is stored under the destination action id rather than under that action's
					// own key.
					if (WorkflowActionLinkStateAction.ID.equals(actionItem.getActionListItemRecord().getActionType())) {
						String destinationStateID, destinationStateActionID;
						StateDefinition destinationState;
						StateActionDefinition destinationStateAction;

						destinationStateID = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionLinkStateAction.NEW_STATE));
						destinationStateActionID = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionLinkStateAction.STATE_ACTION));
						destinationState = getWorkflow().getState(destinationStateID);

						if (destinationState != null) {
							destinationStateAction = destinationState.getAction(destinationStateActionID);

							if (destinationStateAction != null) {
								actionsFound.put(destinationStateActionID, destinationStateAction);
							}
						}
					}
				}

			}
		}

		return actionsFound;
	}

	/**
	 * Lists all actions available from this state, either directly bound to the state or added to another action (linked)
	 *
	 * @return
	 */
	public Map<String, StateActionDefinition> getAllActions() {
		// This returns the live map itself, so callers that change it change this state's actions.
		return actions;
	}

	/**
	 * Get the actions directly bound for execution from this state
	 *
	 * @return
	 */
	public Map<String, StateActionDefinition> getDirectActions() {
		return getActionsForAction(null);
	}

	public String getKeywordAsVariableName() {
		return StringUtils.toVariableName(this.getStateRecord().getKeyword());
	}

	public StateActionDefinition getParentSubProcessStateAction() {
		StateActionDefinition parentAction = null;
		WorkflowSubProcess subProcess = this.getStateRecord().getWorkflowSubProcess();

		if (subProcess != null) {
			// Parent actions are found by sub process name. A state outside any sub process yields
			// null.
			parentAction = this.getWorkflow().getStateActionForSubProcess(subProcess.getName());
		}

		return parentAction;
	}

	/**
	 * Gets the DIF stage id bind to the state
	 *
	 * @return
	 */
	public String getStageID() {
		return getStateRecord().getStageId();
	}

	/**
	 * Sets the DIF stage id bound to the state
	 *
	 * @param stageID
	 */
	public void setStageID(String stageID) {
		getStateRecord().setStageId(stageID);
	}

	/**
	 * Return the state record
	 *
	 * @return
	 */
	public WorkflowState getStateRecord() {
		return stateRecord;
	}

	/**
	 * Gets any valid (user able) ACL from stage list.
	 * Null is returned if no valid ACL is found
	 *
	 * @param workflowAPIInstance
	 * @param context
	 * @param stageID
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws IdentityManagerException
	 */
	public IStageACL getValidACLForStage(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext context, String stageID)
			throws DataSetException, WorkflowException, IdentityManagerException {
		StateStageACLDefinition activeACL;

		// Only the state's own stage, matched ignoring case, can skip ACL checks, and only when
		// validation is off for it. A null stageID never takes this path.
		if (StringUtils.isNotBlank(getStageID()) && getStageID().equalsIgnoreCase(stageID) && !getStateRecord().isStageValidateAcl()) {
			// The state's own stage requires no ACL validation
			return StateStageACLDefinition.NO_VALIDATION_NEEDED_RESULT;
		}

		// Check for a valid acl

		activeACL = analyzeACLs(stageID, stateStageACLs, workflowAPIInstance, context);

		// When a stage is given, the chosen entry's record must also carry that stage. A null
		// stageID accepts whatever analyzeACLs picked.
		if ((activeACL != null) && ((stageID == null) || activeACL.getStateStageAclRecord().getStageId().equalsIgnoreCase(stageID))) {
			return activeACL;
		}

		return null;
	}

	/**
	 * Gets any valid (user able) ACL from stage list.
	 * Null is returned if no valid ACL is found
	 *
	 * @param workflowAPIInstance
	 * @param context
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws IdentityManagerException
	 */
	public IStageACL getValidACLForStage(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext context)
			throws DataSetException, WorkflowException, IdentityManagerException {
		return getValidACLForStage(workflowAPIInstance, context, null);
	}

	/**
	 * Gets the parent workflow
	 *
	 * @return
	 */
	public WorkflowDefinition getWorkflow() {
		return workflow;
	}

	@Override
	public boolean hasOnErrorActions() {

		// Only direct actions count. On-error actions nested under another action are not seen
		// here.
		for (StateActionDefinition nextAction : getDirectActions().values()) {
			if (nextAction.isExecuteOnError()) {
				return true;
			}
		}

		return false;
	}

	private StateActionDefinition innerAddAction(StateActionDefinition action) throws WorkflowInvalidException {
		// A start trigger state may hold exactly one action. The check runs before the put, so a
		// second action throws, even one reusing the first keyword.
		if (isStartTriggerState() && !getAllActions().isEmpty()) {
			throw new WorkflowInvalidException("Start trigger states can only have one action");
		}

		// A keyword already present replaces the earlier action.
		actions.put(action.getStateActionRecord().getKeyword(), action);

		return action;
	}

	/**
	 * Binds the stage to a specific set of profiles
	 *
	 * @param stageID
	 * @param stageParameters
	 * @param readonly
	 * @param profiles
	 * @return
	 * @throws WorkflowException
	 */
	private StateDefinition innerStageACL(String stageID, String stageParameters, boolean readonly, ProfileDefinition... profiles)
			throws WorkflowException {
		boolean hasACL;
		// A stage must come either from the call or from an earlier binding.
		if (StringUtils.isBlank(stageID) && StringUtils.isBlank(getStateRecord().getStageId())) {
			throw new WorkflowException("Must set the stage to grant the ACL to");
		}

		// For example, readonly false with no profiles gives false (open access). Readonly true
		// with no profiles gives true (read-only for everybody). Any profile given also gives
		// true.
		hasACL = (readonly || ((profiles != null) && (profiles.length > 0)));

		// The first binding becomes the state's own stage. Later bindings with a stage already set
		// add entries for the stage passed in.
		if (StringUtils.isBlank(getStateRecord().getStageId())) {
			// Unset, set it now
			getStateRecord().setStageId(stageID);
			getStateRecord().setStageParameters(stageParameters);
			getStateRecord().setStageValidateAcl(hasACL); // Only validate ACLs if readonly or any profile is specified

			// The ACL entries below use the state's stage
			stageID = null;
			stageParameters = null;
		}

		// The entry added here carries no profile, so it is the public entry analyzeACLs falls
		// back to.
		if (!hasACL) {
			StateStageACLDefinition acl = new StateStageACLDefinition(this, stageID, stageParameters, readonly, null);
			stateStageACLs.add(acl);
		} else {
			if (profiles.length == 0) {
				StateStageACLDefinition acl = new StateStageACLDefinition(this, stageID, stageParameters, readonly, null);
				stateStageACLs.add(acl);
			} else {
				// One entry is added per profile, all sharing the same stage, parameters and
				// read-only flag.
				for (ProfileDefinition profile : profiles) {
					StateStageACLDefinition acl = new StateStageACLDefinition(this, stageID, stageParameters, readonly, profile);
					stateStageACLs.add(acl);
				}
			}
		}
		return this;
	}

	public boolean isStartTriggerState() {
		return StringUtils.isNotEmpty(getStateRecord().getStateTriggerType());
	}

	/**
	 * Persists the state, actions and relevent data to the database (excluding process)
	 *
	 * @return
	 * @throws DataSetException
	 */
	public WorkflowState persistToDatabase() throws DataSetException {

		// The sub process is persisted first, and the returned record replaces the in-memory one,
		// so the state is stored pointing at the persisted sub process.
		if (stateRecord.getWorkflowSubProcess() != null) {
			stateRecord.setWorkflowSubProcess(getWorkflow().persistSubProcess(stateRecord.getWorkflowSubProcess()));
		}

		stateRecord.setWorkflow(getWorkflow().getWorkflowDatabaseRecord());
		stateRecord.setUiConfig(uiConfiguration == null ? null : uiConfiguration.toAJAX());

		// stateRecord is reassigned to the inserted record before ACL entries and actions persist.
		// Anything reading getStateRecord() during their persist sees the inserted record.
		stateRecord = WorkflowState.getDataSetInstance().insert(stateRecord);

		for (StateStageACLDefinition stageAclEntry : stateStageACLs) {
			stageAclEntry.persistToDatabase();
		}

		for (StateActionDefinition action : actions.values()) {
			action.persistToDatabase();
		}

		return stateRecord;
	}

	/**
	 * Gets the UI configuration object
	 */
	public UIElementPosition position() {

		if (uiConfiguration == null) {
			uiConfiguration = new UIElementPosition();
		}

		return uiConfiguration;
	}

	/**
	 * Defines a prefix to prepend to every action keyword created using this container.
	 *
	 * @param prefix
	 * @return
	 */
	public StateDefinition setPrefix(String prefix) {
		// Only actions added later through this container get the prefix. Calling this again
		// changes the prefix for subsequent additions only.
		prefixValue = prefix;
		this.prefixChilds = true;

		return this;
	}

	/**
	 * Sets the name translation. This is the key to use with the workflow's translations and translation utility class
	 *
	 * @param nameTranslation this is the key to use with the workflow's translations and translation utility class
	 * @return
	 */
	public StateDefinition translation(String nameTranslation) {
		getStateRecord().setNameTranslation(nameTranslation);

		return this;
	}

	/**
	 * Sets the translations for name and description. This is the key to use with the workflow's translations and translation utility class
	 *
	 * @param nameTranslation this is the key to use with the workflow's translations and translation utility class
	 * @param descriptionTranslation
	 * @return
	 */
	public StateDefinition translation(String nameTranslation, String descriptionTranslation) {
		getStateRecord().setNameTranslation(nameTranslation);
		getStateRecord().setDescriptionTranslation(descriptionTranslation);

		return this;
	}
}
