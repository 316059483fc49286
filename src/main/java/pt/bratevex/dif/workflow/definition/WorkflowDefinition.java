package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundle;
import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionList;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowCustomForm;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowDynamicForm;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.IWorkflow;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Workflow definition
 *
 */
public class WorkflowDefinition implements IWorkflowStateContainer {

	private static final String		FORMULARIO_VERSAO_ID			= "formularioVersaoID";
	private static final String		RELATORIO_VERSAO_ID				= "relatorioVersaoID";

	public List<ProfileDefinition>					profiles				= new ArrayList<>();
	public LinkedHashMap<String, StateDefinition>	states					= new LinkedHashMap<>();

	private List<ActionListDefinition>				actionLists				= new ArrayList<>();
	private Map<Long, StateActionDefinition>		actionsForSubProcessesByID = null;
	private Map<String, StateActionDefinition>		actionsForSubProcessesByName = null;
	private boolean									defaultStateActionPrivateMessage = false;
	private boolean									defaultStatePrivateMessage = false;
	private List<WorkflowDynamicFormDefinition>		dynamicForms			= new ArrayList<>();
	private Long									lastFormPosition		= null;
	private Map<String, List<StateActionDefinition>> prefixedStateActionsByStateAction = null;
	private List<StateDefinition>					replacedStates			= new ArrayList<>();
	private List<WorkflowStageFormDefinition>		stageForms				= new ArrayList<>();
	private Map<String, WorkflowSubProcess> 		subProcessesCache 		= new HashMap<>();
	private Workflow 								workflowDatabaseRecord;
	private IWorkflow 								workflowImplementation;

	/**
	 * Creates a new empty workflow definition.
	 * 
	 * @param currentWorkflow
	 *            The workflow implementation.
	 * @throws DataSetException
	 * @throws WorkflowException
	 */
	public WorkflowDefinition(IWorkflow currentWorkflow) throws DataSetException, WorkflowException {

		this.workflowImplementation = currentWorkflow;
		// A new definition starts at version 0, inactive and not customized. Its record is only
		// inserted by persistToDatabase.
		this.workflowDatabaseRecord = new Workflow();
		workflowDatabaseRecord.setBusinessClassId(currentWorkflow.getBusinessId());
		workflowDatabaseRecord.setBusinessVersion(currentWorkflow.getCurrentBusinessVersion());
		workflowDatabaseRecord.setVersion(0L);
		workflowDatabaseRecord.setApplicationId(currentWorkflow.getApplicationID());
		workflowDatabaseRecord.setName(currentWorkflow.getName());
		workflowDatabaseRecord.setNameTranslation(currentWorkflow.getNameTranslated());
		workflowDatabaseRecord.setDescription(currentWorkflow.getDescription());
		workflowDatabaseRecord.setIsActive(false);
		workflowDatabaseRecord.setIsCustomized(false);

	}

	public WorkflowDefinition(Workflow workflowRecord) throws DataSetException, WorkflowException, ConfigurationException {

		// Binds to the registered implementation by business class ID, so the profiles below can
		// be resolved against it.
		this.workflowImplementation = WorkflowManager.getInstance().getWorkflow(workflowRecord.getBusinessClassId());
		this.workflowDatabaseRecord = workflowRecord;

		for (WorkflowUserProfile profile : workflowRecord.getWorkflowUserProfiles()) {
			
			if(StringUtils.isNotBlank(profile.getProfileBusinessId())) {
				
				AbstractProfileDefinition profileClassImpl = workflowImplementation.getProfileDefinitions().get(profile.getProfileBusinessId());
				
				if(profileClassImpl != null) {					
					
					profileClassImpl.setWorkflow(this);
					
					// Reuses the implementation's profile object. It takes the stored record only
					// when its own record has no ID yet and the stored one does.
					if (profileClassImpl.getProfileRecord().getId() == null && profile.getId() != null) {
						profileClassImpl.setProfileRecord(profile);
					}
					
					this.profiles.add(profileClassImpl);
					
				} else {					
					
					String warn = "  | Profile is missing [" + profile.getProfileBusinessId() + "] | Workflow [" + workflowRecord.getName() + "]";
					
					// In developer mode a profile that is declared in the data but absent from the
					// implementation is only logged and skipped. Otherwise construction aborts
					// with an unchecked exception.
					if(DIFStartupConfiguration.getDeveloperMode()){
						DIFLogger.getLogger().warn(warn);						
					} else {
						BusinessException exception = new BusinessException(warn);
						throw new RuntimeException(exception);
					}
				}
								
			} else {
				// A blank profile business ID means the profile exists only as data, so it is
				// wrapped directly.
				this.profiles.add(new ProfileDefinition(this, profile));	
				
			}
		}

		for (WorkflowState state : workflowRecord.getWorkflowStates()) {
			// States are keyed by keyword, so a later record with the same keyword replaces the
			// earlier one.
			this.states.put(state.getKeyword(), new StateDefinition(this, state));
		}

		for (WorkflowActionList actionList : workflowRecord.getWorkflowActionLists()) {
			this.actionLists.add(new ActionListDefinition(this, actionList));
		}

		for (WorkflowCustomForm workflowCustomForm : workflowRecord.getWorkflowCustomForms()) {
			this.stageForms.add(new WorkflowStageFormDefinition(this, workflowCustomForm));
			// Sorting after each add leaves the list ordered by record ID. Every loaded form
			// record must have a non-null ID.
			this.stageForms.sort((a, b) -> a.getFormRecord().getId().compareTo(b.getFormRecord().getId()));
		}

		for (WorkflowDynamicForm workflowDynamicForm : workflowRecord.getWorkflowDynamicForms()) {
			this.dynamicForms.add(new WorkflowDynamicFormDefinition(this, workflowDynamicForm));
			this.dynamicForms.sort((a, b) -> a.getFormRecord().getId().compareTo(b.getFormRecord().getId()));
		}

	}

	/**
	 * Create an action list for the current workflow.
	 * 
	 * <p>
	 * Action Lists are used to define a set of sub-actions that can later be included in multiple state actions.
	 * </p>
	 * 
	 * @param actionListName
	 *            The keyword for this action list.
	 * @return The action list definition object for this action list.
	 */
	public ActionListDefinition addActionList(String actionListName) {

		ActionListDefinition actionList = new ActionListDefinition(this, actionListName);
		actionLists.add(actionList);

		return actionList;

	}

	public ActionListDefinition addActionList(ActionListDefinition actionListDefinition) {

		actionLists.add(actionListDefinition);

		return actionListDefinition;

	}

	/**
	 * Add a dynamic form to the current workflow. The form title is obtained from the CQ form.
	 * 
	 * @param formID
	 *            The CQ form ID.
	 * @param formBusinessID
	 *            A developer ID for this form. This ID is used when programmatically handling forms.
	 * @return The dynamic form definition object, or null if the CQ form does not exist.
	 */
	public WorkflowDynamicFormDefinition addDynamicForm(long formID, String formBusinessID) {

		WorkflowDynamicFormDefinition dynamicForm = null;
		Form cqForm = Form.getInstance(formID);

		if (cqForm != null) {

			String tag = cqForm.getTitle();
			// The CQ form title is used for all four text arguments.
			dynamicForm = new WorkflowDynamicFormDefinition(this, Long.toString(formID), formBusinessID, tag, tag, tag, tag, null, null);
			// The position is taken from the shared form counter, so dynamic and stage forms share
			// a single numbering.
			dynamicForm.getFormRecord().setPosition(getNextFormPosition());
			dynamicForms.add(dynamicForm);

		}

		return dynamicForm;

	}

	/**
	 * Add a dynamic form to the current workflow, looking up the CQ form by its business UID. The form title is obtained
	 * from the CQ form.
	 * 
	 * @param formBusinessId
	 *            The CQ form business UID.
	 * @param businessID
	 *            A developer ID for this form. This ID is used when programmatically handling forms.
	 * @return The dynamic form definition object, or null if the CQ form does not exist.
	 * @throws DataSetException 
	 */
	public WorkflowDynamicFormDefinition addDynamicFormByBusinessID(String formBusinessId, String businessID) throws DataSetException {

		WorkflowDynamicFormDefinition dynamicForm = null;
		// Looks up the CQ form by its business UID. A null result leaves the method returning null
		// without adding anything.
		Form cqForm = Form.getDataSetInstance().query().equals("businessUid", formBusinessId).singleValue();

		if (cqForm != null) {

			String tag = cqForm.getTitle();
			// The form ID is stored as "UID:" followed by the business UID, whereas addDynamicForm
			// stores the numeric ID as text.
			dynamicForm = new WorkflowDynamicFormDefinition(this, WorkflowConstants.FORM_BUSINESS_ID_PREFIX + formBusinessId, businessID, tag, tag, tag, tag, null, null);
			dynamicForm.getFormRecord().setPosition(getNextFormPosition());
			dynamicForms.add(dynamicForm);

		}

		return dynamicForm;

	}

	/**
	 * Add a stage (and its associated CQ forms) to be used in the current workflow.
	 * 
	 * @param stageID
	 *            The stage ID.
	 * @return The stage form definition object, or null if the stage does not exist.
	 */
	public WorkflowStageFormDefinition addStageForm(String stageID) {

		return addStageForm(stageID, null, null);

	}

	/**
	 * Add a stage and CQ form to be used in the current workflow.
	 * 
	 * @param stageID
	 *            The stage ID.
	 * @param formID
	 *            The CQ form ID (can be null -- in this scenario, the CQ screen for the stage is used).
	 * @return The stage form object that was just added, or null if the stage does not exist.
	 */
	public WorkflowStageFormDefinition addStageForm(String stageID, String formID) {

		return addStageForm(stageID, formID, null);

	}

	/**
	 * Add a stage and CQ form to be used in the current workflow.
	 * 
	 * @param stageID
	 *            The stage ID.
	 * @param formID
	 *            The CQ form ID (can be NULL -- in this scenario, the CQ screen for the stage is used).
	 * @param businessID
	 *            A developer specified ID for this form (used when handling form data programmatically).
	 * @return The stage form object that was just added, or null if the stage does not exist.
	 */
	public WorkflowStageFormDefinition addStageForm(String stageID, String formID, String businessID) {

		IDEMManager demManager = DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
		IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

		IStage stage = demManager.getStage(stageID);
		WorkflowStageFormDefinition stageForm = null;

		// An unknown stage ID adds nothing and returns null.
		if (stage != null) {

			MessageList messages = messageManager.getMessageList(stage);
			boolean hasForm = StringUtils.isNotBlank(formID);
			// The title falls back to the stage name. The translated title and the tree paths have
			// no such fallback and may be null.
			String title = StringUtils.nvl(messages.getMessageDefaultLanguage("title"), stage.getName());
			String title_translation = messages.getMessageDefaultTranlation("title");
			// With a form ID, the tree path prefers the message keyed by that form ID and falls
			// back to the stage "title" message.
			String treePath = !hasForm ? messages.getMessageDefaultLanguage("title") : StringUtils.nvl(
					messages.getMessageDefaultLanguage(formID), messages.getMessageDefaultLanguage("title"));
			String treePath_translation = !hasForm ? messages.getMessageDefaultTranlation("title") : StringUtils.nvl(
					messages.getMessageDefaultTranlation(formID), messages.getMessageDefaultTranlation("title"));
			stageForm = new WorkflowStageFormDefinition(this, stageID, formID, title, title_translation,
																	 treePath, treePath_translation, null, null);
			stageForm.getFormRecord().setPosition(getNextFormPosition());
			stageForm.getFormRecord().setBusinessId(businessID);
			stageForms.add(stageForm);

		}

		return stageForm;

	}

	/**
	 * Add a trigger state to the current workflow that can be triggered <b>manually</b> by a user.
	 * 
	 * @param name
	 *            The definitive name for the state.
	 * @param keyword
	 *            The mandatory keyword of the new state.
	 * @return The state that was just added.
	 */
	public StateDefinition addStartStateForHumanTrigger(String name, String keyword) {

		StateDefinition state = addState(name, keyword);
		// Marks this state as a start state that a user triggers by hand, using the HUMAN trigger
		// type name.
		state.getStateRecord().setStateTriggerType(StartStateTriggerType.HUMAN.name());

		return state;

	}

	/**
	 * Add a new state to the current workflow.
	 * 
	 * @param name
	 *            The name for the state.
	 * @param keyword
	 *            The mandatory keyword of the new state.
	 * @return The state that was just added.
	 */
	@Override
	public StateDefinition addState(String name, String keyword) {

		return addStateInternal(name, keyword, false, false, false);

	}
	
	@Override
	public StateDefinition addState(WorkflowState stateRecord) {

		StateDefinition state = new StateDefinition(this, stateRecord);
		StateDefinition replacedState = states.put(state.getStateRecord().getKeyword(), state);
		if (replacedState != null) {
			replacedStates.add(replacedState);
		}
		
		return state;

	}


	/**
	 * Add a new final state to the current workflow.
	 * 
	 * @param name
	 *            The name for the state.
	 * @param keyword
	 *            The mandatory keyword of the new state.
	 * @param isSuccess
	 *            A flag indicating if this final state indicates a successful or unsuccessful workflow execution.
	 * @return The state that was just added.
	 */
	@Override
	public StateDefinition addStateFinal(String name, String keyword, boolean isSuccess) {

		return addStateInternal(name, keyword, false, true, isSuccess);

	}

	/**
	 * Add a new initial state to the current workflow.
	 * 
	 * @param name
	 *            The name for the state.
	 * @param keyword
	 *            The mandatory keyword of the new state.
	 * @return The state that was just created.
	 */
	@Override
	public StateDefinition addStateInitial(String name, String keyword) {

		return addStateInternal(name, keyword, true, false, false);

	}

	private StateDefinition addStateInternal(String name, String keyword, boolean isInitial, boolean isFinal, boolean isFinalSuccess) {

		StateDefinition state = new StateDefinition(this, name, keyword, isInitial, isFinal);
		state.getStateRecord().setIsFinalSuccess(isFinalSuccess);
		// Keyed by keyword, so adding an existing keyword replaces that state. LinkedHashMap keeps
		// the replaced key at its original position. The replaced state is kept for the sanity
		// check.
		StateDefinition replacedState = states.put(state.getStateRecord().getKeyword(), state);
		if (replacedState != null) {
			replacedStates.add(replacedState);
		}

		return state;

	}

	/**
	 * Internal protected method to create a new user profile for the current workflow.
	 * 
	 * @param name
	 *            The name of the profile.
	 * @param groupID
	 *            An ID for that profile.
	 * @param profileDefinitiveName
	 *            The profile business ID.
	 * @param businessIDParams
	 *            The profile business ID parameters.
	 * @return The new profile that was just created.
	 */
	protected ProfileDefinition addUserProfile(String name, String groupID, String profileDefinitiveName, String businessIDParams) {

		ProfileDefinition profile = new ProfileDefinition(this, name, groupID, profileDefinitiveName, businessIDParams);
		profiles.add(profile);

		return profile;

	}

	/**
	 * Adds a user profile to the current workflow.
	 * 
	 * <p>
	 * Profile names are simply associated with a label, a human readable name, and a group.
	 * </p>
	 * 
	 * @param name
	 *            The name (a label) of the profile.
	 * @param groupID
	 *            A group ID.
	 * @return The profile that was just added.
	 */
	public ProfileDefinition addUserProfile(String name, String groupID) {

		return addUserProfile(name, groupID, null, null);

	}
	
	public WorkflowDefinition addUserProfile(WorkflowUserProfile userProfileRecord) {

		ProfileDefinition profile = new ProfileDefinition(this, userProfileRecord);
		profiles.add(profile);

		return this;

	}
	
	/**
	 * Adds an {@link AbstractProfileDefinition} to the current workflow.
	 * 
	 * @param abstractProfileDefinition
	 *            The abstract profile.
	 * @return The profile that was just added.
	 */
	public ProfileDefinition addUserProfile(AbstractProfileDefinition abstractProfileDefinition) {

		// The profile is attached to this workflow before it is listed, because it may have been
		// built without one.
		abstractProfileDefinition.setWorkflow(this);
		profiles.add(abstractProfileDefinition);

		return abstractProfileDefinition;

	}

	public List<ActionListDefinition> getActionLists() {

		return actionLists;

	}

	public Long getBusinessVersion() {

		return getWorkflowDatabaseRecord().getBusinessVersion();

	}

	public void setBusinessVersion(Long businessVersion) {

		getWorkflowDatabaseRecord().setBusinessVersion(businessVersion);

	}

	public String getCurrentVersionString() {

		// For example, business version 3 and version 0 give "v3.0".
		return "v" + getBusinessVersion() + "." + getVersion();

	}

	public List<WorkflowDynamicFormDefinition> getDynamicForms() {

		return dynamicForms;

	}

	public StateDefinition getInitialState() {

		for (StateDefinition state : getStates().values()) {
			// The first initial state in insertion order that is not part of a sub-process.
			// Returns null when there is none.
			if (state.getStateRecord().isIsInitial() && state.getStateRecord().getWorkflowSubProcess() == null) {
				return state;
			}
		}

		return null;

	}

	/**
	 * The counter is seeded lazily from the current size of both form lists and then shared by
	 * stage and dynamic forms. For example, with 2 stage forms and 1 dynamic form, the first call
	 * returns 4 and the next returns 5.
	 */
	private Long getNextFormPosition() {

		if (lastFormPosition == null) {
			lastFormPosition = (long) (getStageForms().size() + getDynamicForms().size());
		}
		return ++lastFormPosition;

	}

	/**
	 * Return the sub process state actions whose keywords, without the sub process prefix, match the given state name and
	 * state action.
	 * 
	 * @param stateName
	 * @param stateActionName
	 * @return
	 */
	public synchronized List<StateActionDefinition> getPrefixedStateActions(String stateName, String stateActionName) {

		// Rebuilds the whole index on every call, so results always reflect the current states and
		// actions. Only states bound to a sub-process are scanned, and the sub-process name is
		// stripped from the front of both keywords. For example, with sub-process "sp1", state
		// "sp1approve" and action "sp1accept", the action is filed under "approve:accept". Returns
		// null when nothing matches.
		String stateActionID = stateName + ":" + stateActionName;
		prefixedStateActionsByStateAction = new HashMap<>();

		for (StateDefinition state : getStates().values()) {

			if (state.getStateRecord().getWorkflowSubProcess() != null) {

				String workflowPrefix =	state.getStateRecord().getWorkflowSubProcess().getName();

				if (state.getStateRecord().getKeyword().startsWith(workflowPrefix)) {

					String stateKeywordWithoutPrefix = state.getStateRecord().getKeyword().substring(workflowPrefix.length());

					for (StateActionDefinition stateAction : state.getAllActions().values()) {

						if (stateAction.getStateActionRecord().getKeyword().startsWith(workflowPrefix)) {

							String stateActionKeywordWithoutPrefix = stateAction.getStateActionRecord().getKeyword()
																					   .substring(workflowPrefix.length());
							String currentStateActionID = stateKeywordWithoutPrefix + ":" + stateActionKeywordWithoutPrefix;
							List<StateActionDefinition> list = prefixedStateActionsByStateAction.get(currentStateActionID);

							if (list == null) {
								list = new ArrayList<>();
								prefixedStateActionsByStateAction.put(currentStateActionID, list);
							}

							list.add(stateAction);

						}

					}
				}
			}
		}

		return prefixedStateActionsByStateAction.get(stateActionID);

	}

	public ProfileDefinition getProfileDefinition(WorkflowUserProfile profileRecord) {

		// A record without an ID can never match and yields null.
		if (profileRecord != null && profileRecord.getId() != null) {

			for (ProfileDefinition profileDefinition : profiles) {
				if (profileDefinition.getProfileRecord() != null && profileRecord.getId().equals(profileDefinition.getProfileRecord().getId())) {
					return profileDefinition;
				}
			}

			// Profile classes are shared by all versions and hold the records of the last version
			// persisted, so a record of any other version is matched by its business ID.
			return getProfileDefinitionByBusinessID(profileRecord.getProfileBusinessId());
		}

		return null;

	}

	
	public ProfileDefinition getProfileDefinitionByBusinessID(String businessID) {

		for (ProfileDefinition profileDefinition : profiles) {
			// The match ignores case and returns the first profile in list order. Profiles without
			// a record or business ID are skipped.
			if (profileDefinition.getProfileRecord() != null && profileDefinition.getProfileRecord().getProfileBusinessId() != null
					&& profileDefinition.getProfileRecord().getProfileBusinessId().equalsIgnoreCase(businessID)) {
				return profileDefinition;
			}
		}

		return null;

	}

	public ProfileDefinition getProfileDefinitionByDatabaseID(Long profileID) {

		for (ProfileDefinition profileDefinition : profiles) {
			// profileID must not be null, because equals is called on it.
			if (profileDefinition.getProfileRecord() != null && profileID.equals(profileDefinition.getProfileRecord().getId())) {
				return profileDefinition;
			}
		}

		return null;

	}

	public List<ProfileDefinition> getProfiles() {

		return profiles;

	}

	public List<WorkflowStageFormDefinition> getStageForms() {

		return stageForms;

	}

	public String getStageID() {
		return getWorkflowDatabaseRecord().getStageId();
	}

	public void setStageID(String detailsStageID) {
		getWorkflowDatabaseRecord().setStageId(detailsStageID);
	}

	public List<StateDefinition> getStartTriggerStates() {

		List<StateDefinition> resultStates = new ArrayList<>();

		for (StateDefinition state : getStates().values()) {
			if (state.isStartTriggerState()) {
				resultStates.add(state);
			}
		}

		// Ordered by database ID, so every start trigger state must already have an ID, or
		// compareTo fails.
		resultStates.sort((s1, s2) -> s1.getStateRecord().getId().compareTo(s2.getStateRecord().getId()));
		return resultStates;

	}

	public StateDefinition getState(String stateKeyword) {

		return states.get(stateKeyword);

	}

	/**
	 * Return the {@link StateActionDefinition} associated with the given {@link WorkflowSubProcess} name.
	 * 
	 * @param workflowSubProcessName
	 * @return
	 */
	public synchronized StateActionDefinition getStateActionForSubProcess(String workflowSubProcessName) {

		initializeSubProcessCache();
		return actionsForSubProcessesByName.get(workflowSubProcessName);

	}

	/**
	 * Return the {@link StateActionDefinition} associated with the given {@link WorkflowSubProcess} ID.
	 * 
	 * @param workflowSubProcessID
	 * @return
	 */
	public synchronized StateActionDefinition getStateActionForSubProcess(Long workflowSubProcessID) {

		initializeSubProcessCache();
		return actionsForSubProcessesByID.get(workflowSubProcessID);

	}

	public LinkedHashMap<String, StateDefinition> getStates() {

		return states;

	}

	public Long getVersion() {

		return getWorkflowDatabaseRecord().getVersion();

	}

	public void setVersion(Long version) {

		getWorkflowDatabaseRecord().setVersion(version);

	}

	public Workflow getWorkflowDatabaseRecord() {

		return workflowDatabaseRecord;

	}

	public void setWorkflowDatabaseRecord(Workflow workflowDatabaseRecord) {

		this.workflowDatabaseRecord = workflowDatabaseRecord;

	}

	public IWorkflow getWorkflowImplementation() {

		return workflowImplementation;

	}

	public void setWorkflowImplementation(IWorkflow workflowImplementation) {

		this.workflowImplementation = workflowImplementation;

	}

	public synchronized void initializeSubProcessCache() {

		// Built only once, on the first call. States or actions added afterwards are not picked
		// up. If several actions point to the same sub-process, the one visited last wins in both
		// maps.
		if (actionsForSubProcessesByName == null || actionsForSubProcessesByID == null) {

			actionsForSubProcessesByName = new HashMap<>();
			actionsForSubProcessesByID = new HashMap<>();

			for (StateDefinition state : getStates().values()) {
				for (StateActionDefinition action : state.getAllActions().values()) {

					if (action.getStateActionRecord().getWorkflowSubProcess() != null) {
						actionsForSubProcessesByName.put(action.getStateActionRecord().getWorkflowSubProcess().getName(), action);
						actionsForSubProcessesByID.put(action.getStateActionRecord().getWorkflowSubProcessId(), action);
					}
				}
			}
		}
	}

	public boolean isActive() {

		return getWorkflowDatabaseRecord().isIsActive();

	}

	public void setActive(boolean isActive) {

		getWorkflowDatabaseRecord().setIsActive(isActive);

	}

	public boolean isCustomized() {

		return getWorkflowDatabaseRecord().isIsCustomized();

	}

	public void setCustomized(boolean customized) {

		getWorkflowDatabaseRecord().setIsCustomized(customized);

	}

	public boolean isDefaultStateActionPrivateMessage() {

		return defaultStateActionPrivateMessage;

	}

	public void setDefaultStateActionPrivateMessage(boolean defaultPrivateMessage) {

		this.defaultStateActionPrivateMessage = defaultPrivateMessage;

	}

	public boolean isDefaultStatePrivateMessage() {

		return defaultStatePrivateMessage;

	}

	public void setDefaultStatePrivateMessage(boolean defaultPrivateMessage) {

		this.defaultStatePrivateMessage = defaultPrivateMessage;

	}

	public WorkflowSubProcess persistSubProcess(WorkflowSubProcess workflowSubProcess) throws DataSetException {

		// A sub-process that already has an ID is cached under its name and returned unchanged,
		// without an insert.
		if (workflowSubProcess.getId() != null) {
			subProcessesCache.put(workflowSubProcess.getName(), workflowSubProcess);
			return workflowSubProcess;
		}

		// Unsaved sub-processes are matched by name, so several with the same name lead to a
		// single insert per definition. Later callers get the stored instance back, not the one
		// they passed in.
		WorkflowSubProcess existingSubProcess = subProcessesCache.get(workflowSubProcess.getName());

		if (existingSubProcess == null) {
			existingSubProcess = WorkflowSubProcess.getDataSetInstance().insert(workflowSubProcess);
			subProcessesCache.put(existingSubProcess.getName(), existingSubProcess);
		}

		return existingSubProcess;

	}

	public Workflow persistToDatabase() throws DataSetException, WorkflowInvalidException {

		// Duplicate keywords stop the save before any transaction is opened or any row is written.
		boolean hasErrors = !sanityCheckWorkflow();

		if (hasErrors) {
			throw new WorkflowInvalidException("The current workflow definition is invalid and could not be created");
		}

		// Commits only when this call opened the transaction. A transaction that was already
		// active belongs to the caller, who must commit it.
		boolean wasActive = DIFRepositoryFactory.openTransaction();

		try {
			// The record returned by the insert replaces the field. Any child persisted below that
			// reads getWorkflowDatabaseRecord() therefore sees the inserted record.
			this.workflowDatabaseRecord = Workflow.getDataSetInstance().insert(workflowDatabaseRecord);

			// Profiles and action lists are written after the workflow record and before the states.
			// States are followed by stage forms and then dynamic forms.
			for (ProfileDefinition profile : profiles) {
				profile.persistToDatabase();
			}

			for (ActionListDefinition actionList : actionLists) {
				actionList.persistToDatabase();
			}

			for (StateDefinition state : states.values()) {
				state.persistToDatabase();
			}

			for (WorkflowStageFormDefinition stage : stageForms) {
				stage.persistToDatabase();
			}

			for (WorkflowDynamicFormDefinition dynamicForm : dynamicForms) {
				dynamicForm.persistToDatabase();
			}

			if (!wasActive) {
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}
		} catch (DataSetException e) {
			// Rolls back only a transaction this call opened, as it commits only that one.
			if (!wasActive) {
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			}
			throw e;
		}

		return workflowDatabaseRecord;

	}

	private boolean sanityCheckWorkflow() {

		// This local map shadows the states field.
		Map<String, StateDefinition> states = new HashMap<>();
		Map<String, StateActionDefinition> stateActions = new HashMap<>();
		List<StateDefinition> duplicateStates = new ArrayList<>();
		List<StateActionDefinition> duplicateStateActions = new ArrayList<>();

		// A keyword added twice keeps only its last state in the map; both states are reported.
		replacedStates.forEach(state -> {
			duplicateStates.add(state);
			duplicateStates.add(getStates().get(state.getStateRecord().getKeyword()));
		});

		getStates().forEach((stateID, state) -> {

			if (states.keySet().contains(stateID)) {
				duplicateStates.add(states.get(stateID));
				duplicateStates.add(state);
			} else {
				states.put(stateID, state);
			}

			state.getAllActions().forEach((actionID, action) -> {

				// Action IDs must be unique across the whole workflow, not just within one state.
				// Each clash adds both the first holder and the newcomer, so three actions sharing
				// an ID give four entries.
				if (stateActions.keySet().contains(actionID)) {
					duplicateStateActions.add(stateActions.get(actionID));
					duplicateStateActions.add(action);
				} else {
					stateActions.put(actionID, action);
				}
			});
		});

		if (duplicateStates.isEmpty() && duplicateStateActions.isEmpty()) {
			return true;
		}

		@SuppressWarnings("unused")
		StringBuilder sb = new StringBuilder();

		// Problems are printed to standard output, and the method returns false so the caller can
		// refuse the save.
		System.out.println("\n\nProblems in the definition of the workflow " + getWorkflowDatabaseRecord().getBusinessClassId() + " "
				+ getCurrentVersionString());

		if (!duplicateStates.isEmpty()) {
			System.out.println("  » Duplicate state IDs (" + duplicateStates.size() + "):");
			duplicateStates
				.forEach(state -> System.out
					.println("     - " + state.getStateRecord().getKeyword() + ": " + state.getStateRecord().getName()));
		}

		if (!duplicateStateActions.isEmpty()) {
			System.out.println("  » Duplicate state action IDs (" + duplicateStateActions.size() + "):");
			duplicateStateActions
				.forEach(stateAction -> System.out.println(
							 	"     - " + stateAction.getStateDefinition().getStateRecord().getKeyword()
							    + "." + stateAction.getStateActionRecord().getKeyword()
								+ ": " + stateAction.getStateActionRecord().getName()));
		}

		System.out.println("\n.");

		return false;

	}

	public WorkflowDefinition setFileBundle(FileBundle fileBundle) {

		this.workflowDatabaseRecord.setFileBundle(fileBundle);
		return this;

	}

}
