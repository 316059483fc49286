/*
 * Wraps one persisted workflow instance, loaded by its ID, together with its workflow definition,
 * current state and the state action it is positioned on, and offers the operations other workflow
 * code performs on it: running actions, changing state, posting conversation messages, reading
 * action logs and resolving stages and user profiles. reload() fetches the record through
 * WorkflowManager and resets the lazily filled per-instance caches. Until the next reload those
 * caches keep whatever the first caller computed. Action execution flows from the executeAction
 * overloads down to one executeActionWithParameters, which resolves a StateActionDefinition and
 * delegates to it. A state change persists the record, posts a conversation message, clears
 * flagged action logs and then triggers the auto actions of the new state. Much business-specific
 * logic is delegated to the implementation returned by getWorkflow().getWorkflowImplementation().
 */
package pt.bratevex.dif.workflow;

import com.google.common.collect.Multimap;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.conversation.ConversationManager;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.TransactionExecuter;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionResult;
import pt.bratevex.dif.workflow.actions.WorkflowActionResultState;
import pt.bratevex.dif.workflow.definition.AbstractProfileDefinition;
import pt.bratevex.dif.workflow.definition.ActionType;
import pt.bratevex.dif.workflow.definition.ActionTypeACLForContext;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.definition.IStageACL;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StartStateTriggerType;
import pt.bratevex.dif.workflow.definition.StateActionACLDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.SubProcessDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowActionTriggers;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowProfileInstanceInfo;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The public state, stateAction and workflow fields are reassigned by reload() and changeState(),
 * so code reading them directly sees whatever the last of those calls set.
 */
public class WorkflowAPIInstance {

	/**
	 * Key used by reload() to fetch the record; getWorkflowInstanceID() instead reads the ID from
	 * the loaded record.
	 */
	public final Long					workflowInstanceID;
	/**
	 * Resolved from the record's state keyword in reload() and from the new state's keyword in
	 * changeState().
	 */
	public StateDefinition						state;
	/**
	 * Null when the instance is not positioned on an action; reload() looks the keyword up in the
	 * current state first and then among subprocess actions.
	 */
	public StateActionDefinition				stateAction;
	public WorkflowDefinition					workflow;
	/**
	 * Null means not yet computed; getAvailableActions() fills it once and returns the same list
	 * on later calls whatever context or flag they pass, until reload() nulls it.
	 */
	private List<AvailableStateAction>			availableActions					= null;
	/**
	 * Business object fetched on first use; reset by reloadBusinessObject() and reload().
	 */
	private IBeanAttributes						businessObjectCache;
	/**
	 * Free-form items set by callers and reportParameterErrors(); reload() does not clear this
	 * map, so entries outlive reloads.
	 */
	private Map<String, Object>					cacheItems							= new HashMap<String, Object>();
	/**
	 * Context parameters computed by the first getContextParameters() call; null means not yet
	 * computed.
	 */
	private CaseInsensitiveHashMap<Object>		contextParamsCache					= null;
	/**
	 * Results of isActionExecuted(state, action) keyed as "state#action"; cleared by reload().
	 */
	private Map<String, Boolean>				executedActionsCache				= new HashMap<String, Boolean>();
	/**
	 * Keys in the same "state#action" form; a list, so declaring the same action twice stores two
	 * entries and one removal leaves the other.
	 */
	private List<String>						runningActionsCache					= new ArrayList<String>();
	/**
	 * Resolved stage ID; may stay blank after resolution, which is why a separate validated flag
	 * records that the lookup already ran.
	 */
	private String								stageIDCache						= null;
	private boolean								stageIDCacheValidated				= false;
	/**
	 * Stage parameters taken from the same level (action, state or workflow) that supplied
	 * stageIDCache.
	 */
	private String								stageParametersCache				= null;
	/**
	 * Matched profiles per user ID; users without an ID share the "<<<noUser>>>" key.
	 */
	private Map<String, List<ProfileDefinition>> userProfilesCache					= new HashMap<String, List<ProfileDefinition>>();
	/**
	 * Persisted record; null only after reload() found no record for workflowInstanceID and threw.
	 */
	private WorkflowInstance					workflowInstance;

	/**
	 * reload() throws WorkflowInvalidException when no record exists, so the conversation and
	 * files interceptors are declared only for an instance that loaded.
	 */
	public WorkflowAPIInstance(Long workflowInstanceID) throws DataSetException, WorkflowException, ConfigurationException {
		Chronometer crono = new Chronometer();
		this.workflowInstanceID = workflowInstanceID;
		reload();
		WorkflowManager.getConversationInterceptor().declareWorkflowInstance(this);
		WorkflowManager.getFilesInterceptor().declareWorkflowInstance(this);
		DIFLogger.getLogger().trace("WorkFlowAPIInstance load in: " + crono.getTimePassedAsFormattedString());
	}

	/**
	 * Stores into the map returned by getCacheItems(); an existing key is overwritten.
	 */
	public void addItemToCache(String key, Object value) {
		this.cacheItems.put(key, value);
	}

	/**
	 * Posts to the conversation whose ID is stored on the instance record, with the user
	 * description from the execution context and null in the position before it; returns this so
	 * calls can be chained.
	 */
	public WorkflowAPIInstance addMessage(MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, WorkflowExecutionContext workflowContext) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addMessage(workflowContext.getContext(), this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation, null, workflowContext.getUserDescription());
		return this;
	}

	/**
	 * Same as addMessage() but attaches the document identified by documentID.
	 */
	public WorkflowAPIInstance addMessageWithDocument(MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, WorkflowExecutionContext workflowContext, Long documentID) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addMessageWithDocument(workflowContext.getContext(), this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation, null, workflowContext.getUserDescription(), documentID);
		return this;
	}

	/**
	 * Unlike the other message methods, the conversation ID, user data, flags and message date all
	 * come from the caller, so the message need not belong to this instance's conversation.
	 */
	public WorkflowAPIInstance addOldMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, String userBusinessID, String userBusinessDescription, boolean isPrivate, boolean isSystem, Long documentID, String aclList, Date messageDate) throws DataSetException {
		ConversationManager.getInstance().addOldMessage(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, userBusinessID, userBusinessDescription, isPrivate, isSystem, documentID, aclList, messageDate);
		return this;
	}

	/**
	 * Private variant: aclList is passed through to the conversation manager to restrict who sees
	 * the message.
	 */
	public WorkflowAPIInstance addPrivateMessage(MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, WorkflowExecutionContext workflowContext, String aclList) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addPrivateMessage(workflowContext.getContext(), this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation, null, workflowContext.getUserDescription(), aclList);
		return this;
	}

	/**
	 * Private variant that also attaches a document.
	 */
	public WorkflowAPIInstance addPrivateMessageWithDocument(MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, WorkflowExecutionContext workflowContext, Long documentID, String aclList) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addPrivateMessageWithDocument(workflowContext.getContext(), this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation, null, workflowContext.getUserDescription(), documentID, aclList);
		return this;
	}

	/**
	 * System message built from a raw IDIFContext; no user description is passed.
	 */
	public WorkflowAPIInstance addSystemMessage(IDIFContext context, MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addSystemMessage(context, this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation);
		return this;
	}

	/**
	 * System message with an attached document.
	 */
	public WorkflowAPIInstance addSystemMessageWithDocument(IDIFContext context, MessageType messageType, String message, String messageTranslation, String details, String detailsTranslation, Long documentID) throws WorkflowException, DataSetException {
		ConversationManager.getInstance().addSystemMessageWithDocument(context, this.getWorkflowInstanceRecord().getConversationId(), messageType, message, messageTranslation, details, detailsTranslation, documentID);
		return this;
	}

	/**
	 * Change of state with no attached document and no justification, so the state-change message
	 * is posted as INFO.
	 */
	public void changeState(WorkflowExecutionContext workflowContext, WorkflowState newState) throws DataSetException, WorkflowException, IdentityManagerException {
		changeState(workflowContext, newState, null, null, null);
	}

	/**
	 * Persists the new state, clears the current action, posts a state-change message, deletes
	 * flagged action logs when the state really changes, and finally triggers auto actions of the
	 * new state.
	 */
	public void changeState(WorkflowExecutionContext workflowContext, WorkflowState newState, Long documentID, String actionJustification, String actionJustificationTranslation) throws DataSetException, WorkflowException, IdentityManagerException {
		// The old state must be read before the record is overwritten, since its name and keyword
		// feed the message and the same-state check below.
		WorkflowState oldState = getWorkflowInstanceRecord().getWorkflowState();
		getWorkflowInstanceRecord().setWorkflowState(newState);
		// Entering a state always leaves the instance outside any action, on the record and in the
		// stateAction field below.
		getWorkflowInstanceRecord().setWorkflowStateAction(null);
		WorkflowInstance.getDataSetInstance().update(getWorkflowInstanceRecord());
		this.state = this.getWorkflow().getState(newState.getKeyword());
		this.stateAction = null;
		// A non-blank justification only raises the message level to WARN; the justification text
		// itself is not added to the message.
		MessageType messageType = StringUtils.isNotBlank(actionJustification) ? MessageType.WARN : MessageType.INFO;
		// getSubProcessEnterDate() searches conversation messages for this exact STATE_CHANGE text
		// with the new state's name, so changing how it is built breaks that lookup.
		String message = WorkflowMessages.buildMessage(WorkflowMessages.STATE_CHANGE, CollectionUtils.toMap(WorkflowMessages.NEW_STATE, newState.getName(), WorkflowMessages.OLD_STATE, oldState.getName()));
		// The translated message is built only when both states have a non-blank name translation;
		// otherwise null is passed.
		String messageTranslation = StringUtils.isBlank(oldState.getNameTranslation()) || StringUtils.isBlank(newState.getNameTranslation()) ? null : WorkflowMessages.buildMessage(WorkflowMessages.STATE_CHANGE, CollectionUtils.toMap(WorkflowMessages.NEW_STATE, newState.getNameTranslation(), WorkflowMessages.OLD_STATE, oldState.getNameTranslation()));
		// The new state's flag decides between a private message, restricted by the state's
		// private message ACL, and a normal one.
		if(newState.isIsGeneratePrivateMessage()) {
			addPrivateMessageWithDocument(messageType, message, messageTranslation, null, null, workflowContext, documentID, this.state.getStateRecord().getPrivateMessageAcl());
		}
		else {
			addMessageWithDocument(messageType, message, messageTranslation, null, null, workflowContext, documentID);
		}
		// Log clearing runs only when the keyword actually differs; re-entering the same state
		// keeps all logs.
		if(!newState.getKeyword().equals(oldState.getKeyword())) {
			Boolean wasActive = null;
			for(StateActionDefinition action : getWorkflow().getState(newState.getKeyword()).getAllActions().values()) {
				// For each action of the new state flagged to clear its log on return, one HQL
				// delete runs per ACL entry, removing this instance's logs for that action and
				// that entry's profile; an action with two ACL entries causes two deletes.
				if(action.getStateActionRecord().isClearLogOnReturn()) {
					for(StateActionACLDefinition acl : action.getAclEntries()) {
						// The transaction is opened lazily, at most once, and only when there is
						// something to delete; openTransaction() returns whether one was already
						// active.
						if(wasActive==null) {
							wasActive = DIFRepositoryFactory.openTransaction();
						}
						String hqlDelete = "delete " + WorkflowStateActionLog.class.getCanonicalName() + " where " + WorkflowStateActionLog.FK().workflowInstance().ID() + " = :workflowInstanceID and " + WorkflowStateActionLog.FK().workflowStateAction().ID() + " = :stateActionID and " + WorkflowStateActionLog.FK().workflowUserProfile().ID() + " = :profileID";
						Session session = DIFRepositoryFactory.getSession();
						Query query = session.createQuery(hqlDelete);
						query.setLong("workflowInstanceID", getWorkflowInstanceID());
						query.setLong("stateActionID", action.getStateActionRecord().getId());
						query.setLong("profileID", acl.getStateActionAclRecord().getWorkflowUserProfileId());
						query.executeUpdate();
					}
				}
			}
			// Commits only when this method opened the transaction (wasActive false); when the
			// caller's transaction was already active, committing is left to the caller.
			if(wasActive!=null && !wasActive) {
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}
			DIFLogger.getLogger().debug("     - New state: " + newState.getKeyword());
		}
		else {
			DIFLogger.getLogger().debug("     - Requested change to same state: " + newState.getKeyword());
		}
		DIFLogger.getLogger().debug("     - Checking for auto-actions for state: " + newState.getKeyword());
		// Auto actions are checked even when the requested state equals the current one.
		triggerAutoActionsForCurrentState(workflowContext);
	}

	/**
	 * Forces the next getContextParameters() call to recompute from its own context.
	 */
	public synchronized void clearContextParametersCache() {
		this.contextParamsCache = null;
	}
	
	/**
	 * Persists the cleared action and then reloads, which resets the state action field and every
	 * cache that reload() clears.
	 */
	public void clearStateAction() throws DataSetException, WorkflowException, ConfigurationException {
		this.getWorkflowInstanceRecord().setWorkflowStateAction(null);
		WorkflowInstance.getDataSetInstance().update(this.getWorkflowInstanceRecord());
		reload();
	}
	
	/**
	 * Key format "state#action" must match isActionRunning() and
	 * deleteStateActionFromRunningList().
	 */
	public WorkflowAPIInstance declareStateActionAsRunning(String stateName, String stateAction) {
		String key = stateName + "#" + stateAction;
		this.runningActionsCache.add(key);
		return this;
	}
	
	/**
	 * Builds the key from the action's own state keyword and the action keyword.
	 */
	public WorkflowAPIInstance declareStateActionAsRunning(StateActionDefinition stateAction) {
		return declareStateActionAsRunning(stateAction.getStateDefinition().getStateRecord().getKeyword(), stateAction.getStateActionRecord().getKeyword());
	}

	/**
	 * List.remove drops only the first matching entry.
	 */
	public WorkflowAPIInstance deleteStateActionFromRunningList(String stateName, String stateAction) {
		String key = stateName + "#" + stateAction;
		this.runningActionsCache.remove(key);
		return this;
	}

	/**
	 * Uses the action's own state, which may differ from the current state, to build the key.
	 */
	public WorkflowAPIInstance deleteStateActionFromRunningList(StateActionDefinition stateAction) {
		return deleteStateActionFromRunningList(stateAction.getStateDefinition().getStateRecord().getKeyword(), stateAction.getStateActionRecord().getKeyword());
	}

	/**
	 * Execute an action
	 * 
	 * @param context
	 *            System context or user context if it is an user action. When null the system context is used
	 * @param actionID
	 *            Action ID
	 * @return WorkflowActionResult
	 * @throws Throwable
	 */
	public WorkflowActionResult executeAction(IDIFContext context, String actionID) throws Throwable {
		// Only this overload replaces a null context with the system context; the other
		// IDIFContext overloads wrap whatever they receive.
		if(context == null) {
			context = DIFContext.getSystemContext(true);
		}
		// A typed null selects the CaseInsensitiveHashMap overload; a bare null would be ambiguous
		// with the String varargs overload.
		CaseInsensitiveHashMap<?> params = null;
		return executeActionWithParameters(context, actionID, params);
	}

	public WorkflowActionResult executeAction(IDIFContext context, String actionID, String actionJustification, String actionJustificationTranslation) throws Throwable {
		// No parameters are passed; the justification only travels to the action definition.
		return executeActionWithParameters(context, actionID, actionJustification, actionJustificationTranslation, null);
	}

	public WorkflowActionResult executeAction(WorkflowExecutionContext context, String actionID) throws Throwable {
		return executeAction(context, actionID, null, null);
	}

	public WorkflowActionResult executeAction(WorkflowExecutionContext context, String actionID, String actionJustification, String actionJustificationTranslation) throws Throwable {
		// Typed null for the same overload selection as above.
		CaseInsensitiveHashMap<?> params = null;
		return executeActionWithParameters(context, actionID, actionJustification, actionJustificationTranslation, params);
	}

	public WorkflowActionResult executeActionWithParameters(IDIFContext context, String actionID, String... params) throws Throwable {
		// Parameters built by CollectionUtils.toMap are copied into a case-insensitive map so
		// actions can look them up without matching key case.
		CaseInsensitiveHashMap<Object> parameterMap = new CaseInsensitiveHashMap<Object>();
		parameterMap.putAll(CollectionUtils.toMap(params));
		return executeActionWithParameters(context, actionID, parameterMap);
	}

	public WorkflowActionResult executeActionWithParameters(IDIFContext context, String actionID, CaseInsensitiveHashMap<?> params) throws Throwable {
		return executeActionWithParameters(context, actionID, null, null, params);
	}

	public WorkflowActionResult executeActionWithParameters(IDIFContext context, String actionID, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params) throws Throwable {
		// Wraps the plain context in a WorkflowExecutionContext; every execution path ends in the
		// last overload below.
		return executeActionWithParameters(new WorkflowExecutionContext(context), actionID, actionJustification, actionJustificationTranslation, params);
	}

	public WorkflowActionResult executeActionWithParameters(WorkflowExecutionContext context, String actionID, String... params) throws Throwable {
		// Same conversion from String arguments as the IDIFContext variant.
		CaseInsensitiveHashMap<Object> parameterMap = new CaseInsensitiveHashMap<Object>();
		parameterMap.putAll(CollectionUtils.toMap(params));
		return executeActionWithParameters(context, actionID, parameterMap);
	}

	public WorkflowActionResult executeActionWithParameters(WorkflowExecutionContext context, String actionID, CaseInsensitiveHashMap<?> params) throws Throwable {
		return executeActionWithParameters(context, actionID, null, null, params);
	}

	public WorkflowActionResult executeActionWithParameters(WorkflowExecutionContext context, String actionID, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params) throws Throwable {
		// The result stays FAILURE when no action with this ID can be resolved; no exception is
		// thrown in that case.
		WorkflowActionResult result = new WorkflowActionResult(WorkflowActionResultState.FAILURE);
		StateDefinition contextState = this.state;
		// Actions defined directly in the current state go straight to execute(); only the
		// fallback goes through getAvailableAction(), which applies access and condition checks.
		StateActionDefinition stateActionDefinition = contextState.getAction(actionID);
		if(stateActionDefinition == null) {
			AvailableStateAction availableStateAction = getAvailableAction(context, actionID);
			if(availableStateAction != null) {
				stateActionDefinition = availableStateAction.getStateActionDefinition();
			}
		}
		if(stateActionDefinition != null) {
			// Access, conditions and the state transition are handled inside the action
			// definition's execute().
			result = stateActionDefinition.execute(this, context, actionJustification, actionJustificationTranslation, params);
		}
		return result;
	}
	
	/**
	 * Resolves one action the user may see: first among actions reachable from the current state
	 * action, then, for non-final states, among direct actions of human-triggered start states,
	 * stopping at the first match. Returns null when nothing matches, access is denied, or the
	 * condition fails and the action is not shown in that case; otherwise the action is wrapped
	 * with its enabled flag.
	 */
	public AvailableStateAction getAvailableAction(WorkflowExecutionContext context, String actionID) throws Throwable {
		AvailableStateAction availableAction = null;
		StateActionDefinition action = getState().getActionsForAction(this.stateAction).get(actionID);
		if(action == null && !getState().getStateRecord().isIsFinal()) {
			for(StateDefinition state : getWorkflow().getStates().values()) {
				if (state.isStartTriggerState() && StartStateTriggerType.HUMAN.name().equals(state.getStateRecord().getStateTriggerType())) {
					action = state.getDirectActions().get(actionID);
					if(action != null) {
						break;
					}
				}
			}
		}
		if(action != null && action.hasAccess(this, context)) {
			boolean enabled = action.isValidConditionRule(this, context);
			// A failed condition still yields the action, but disabled, when its record asks to
			// show it anyway.
			if (enabled || action.getStateActionRecord().isShowIfConditionFails()) {
				availableAction = new AvailableStateAction(action, enabled);
			}
		}
		return availableAction;
	}

	/**
	 * Builds the cached list once: actions of the current state action plus, for non-final states,
	 * direct actions of human-triggered start states. Entries need access; when
	 * skipAutoExecutedActions is set, auto-executed and triggered actions are left out.
	 */
	public List<AvailableStateAction> getAvailableActions(WorkflowExecutionContext context, boolean skipAutoExecutedActions) throws Throwable {
		
		if(this.availableActions == null) {
			this.availableActions = new ArrayList<AvailableStateAction>();
			ArrayList<StateActionDefinition> actionsToParse = new ArrayList<StateActionDefinition>(this.state.getActionsForAction(this.stateAction).values());
			if(!getState().getStateRecord().isIsFinal()) {
				for(StateDefinition state : getWorkflow().getStates().values()) {
					if (state.isStartTriggerState() && StartStateTriggerType.HUMAN.name().equals(state.getStateRecord().getStateTriggerType())) {
						actionsToParse.addAll(state.getDirectActions().values());
					}
				}
			}
			for(StateActionDefinition action : actionsToParse) {
				if(action.hasAccess(this, context) && (!skipAutoExecutedActions || (!action.isAutoExecute() && !action.isTriggered()))) {
					boolean enabled = action.isValidConditionRule(this, context);
					// Actions whose condition fails are dropped unless their record asks to show
					// them, in which case they are added disabled.
					if(!enabled && !action.getStateActionRecord().isShowIfConditionFails()) {
						continue;
					}
					if(enabled) {
						ActionTypeACLForContext actionType = action.getActionTypeACLForContext(this, context);
						// For these two dominant action types only the first profile to validate
						// is checked: the action is disabled if that user's business ID is already
						// logged for it. Example: profile record ID 7, logs {7: ["u1", "u2"]},
						// business ID "u2" gives disabled; "u3" stays enabled.
						if((actionType.getDominantActionType() == ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction || actionType.getDominantActionType() == ActionType.LogActionOnly) && !actionType.getProfilesToValidate().isEmpty()) {
							ProfileDefinition profile = actionType.getProfilesToValidate().get(0);
							AbstractProfileDefinition profileImplementation = getWorkflow().getWorkflowImplementation().getProfileDefinitions().get(profile.getProfileRecord().getProfileBusinessId());
							String businessID = profileImplementation.getBusinessID(this, context, profile);
							List<String> executedActionBusinessIDs = getWorkflow().getWorkflowImplementation().getWorkflowStateActionLogByProfileID(action, this).get(profile.getProfileRecord().getId());
							enabled = executedActionBusinessIDs == null || !executedActionBusinessIDs.contains(businessID);
						}
					}
					this.availableActions.add(new AvailableStateAction(action, enabled));
				}
			}
		}
		return this.availableActions;
	}

	public String getBusinessID() throws DataSetException, WorkflowException {
		// Reads the business ID straight from the loaded record.
		return this.getWorkflowInstanceRecord().getBusinessId();
	}

	public IBeanAttributes getBusinessObject() throws DataSetException, WorkflowException {
		// The check is on null, so if the implementation returns null the fetch repeats on every
		// call.
		if(this.businessObjectCache == null) {
			this.businessObjectCache = getWorkflow().getWorkflowImplementation().getBusinessObject(getBusinessID());
		}
		return this.businessObjectCache;
	}

	public Map<String, Object> getCacheItems() {
		return this.cacheItems;
	}

	/**
	 * Synchronized so concurrent first calls compute once; the cached map comes from the first
	 * caller's context and is returned to every later caller until cleared.
	 */
	public synchronized CaseInsensitiveHashMap<Object> getContextParameters(WorkflowExecutionContext workflowContext) {
		if(this.contextParamsCache == null) {
			this.contextParamsCache = getWorkflow().getWorkflowImplementation().getContextParameters(this, workflowContext);
		}
		return this.contextParamsCache;
	}
	
	public StateDefinition getCurrentActionContextState() {
		// When the current action belongs to another state than the current one (compared by
		// record ID), that action's state is returned; otherwise the current state.
		if(this.stateAction != null && !this.stateAction.getStateDefinition().getStateRecord().getId().equals(this.state.getStateRecord().getId())) {
			return getStateAction().getStateDefinition();
		}
		else {
			return getState();
		}
	}

	public String getDirectAccessURL() {
		// Appends the instance ID and the business ID under the implementation's parameter name
		// using "&", so the base URL is expected to carry a query string already. Example: base
		// "page?a=1", param "pid", ID 5, business ID "B" gives
		// "page?a=1&workflowInstanceId=5&pid=B".
		IWorkflow workflowImpl = getWorkflow().getWorkflowImplementation();
		String workflowBusinessIDParam = workflowImpl.getBusinessIDParam();
		return getWorkflow().getWorkflowImplementation().getDirectAccessURL() + "&workflowInstanceId=" + getWorkflowInstanceID() + "&" + workflowBusinessIDParam + "="
				+ getWorkflowInstanceRecord().getBusinessId();
	}

	public Multimap<WorkflowStateAction, WorkflowStateActionLog> getExecutedActions() throws DataSetException, ConfigurationException, WorkflowException {
		// Delegates to WorkflowManager with this instance's record ID; not cached.
		return WorkflowManager.getInstance().getExecutedActions(getWorkflowInstanceID());
	}

	public Map<String, Boolean> getExecutedActionsCache() {
		// Returns the live map, so changes by callers affect isActionExecuted(state, action).
		return this.executedActionsCache;
	}

	/**
	 * Get the last workflow state action log
	 * 
	 * @param stateName
	 * @param action
	 * @param workflowAPIInstance
	 * @return the most recent log entry, or null if none exists
	 * @throws DataSetException
	 */
	public WorkflowStateActionLog getLastWorkflowStateActionLog(String stateName, String action, WorkflowAPIInstance workflowAPIInstance) throws DataSetException {
		// The instance ID comes from the workflowAPIInstance argument, while the state and action
		// are resolved in this instance's workflow definition.
		WorkflowStateActionLog result = null;
		StateDefinition stateDefinition = this.getWorkflow().getStates().get(stateName);
		if(stateDefinition != null) {
			StateActionDefinition stateActionDefinition = stateDefinition.getAllActions().get(action);
			if(stateActionDefinition != null) {
				// Sorting by action date descending and keeping only the first row gives the
				// newest log for that instance and action; null when no log exists.
				result = WorkflowStateActionLog
						.getDataSetInstance()
						.query()
						.equals(WorkflowStateActionLog.FK().workflowInstance().ID(), workflowAPIInstance.getWorkflowInstanceRecord().getId().toString())
						.equals(WorkflowStateActionLog.FK().workflowStateAction().ID(), stateActionDefinition.getStateActionRecord().getId().toString())
						.sortBy("actionDate", SortMode.DESCENDING).filterResults(0, 1).singleValue();
			}
		}

		return result;
	}
	
	/**
	 * Get the last workflow state action log of the instance, if its action matches the given keyword
	 * 
	 * @param stateName
	 * @param action
	 * @param workflowAPIInstance
	 * @return the matching log entry, or null
	 * @throws DataSetException
	 */
	public WorkflowStateActionLog getLastWorkflowStateActionLogByKeyword(String stateName, String action, WorkflowAPIInstance workflowAPIInstance) throws DataSetException {
		// The state and action lookups only decide whether the query runs; the query itself is not
		// filtered by action.
		WorkflowStateActionLog result = null;
		StateDefinition stateDefinition = this.getWorkflow().getStates().get(stateName);
		if(stateDefinition != null) {
			StateActionDefinition stateActionDefinition = stateDefinition.getAllActions().get(action);
			if(stateActionDefinition != null) {
				// Only the single newest log of the whole instance is fetched, whatever its
				// action. Example: if the newest log belongs to "approve", calling with "reject"
				// returns null even when "reject" was logged earlier.
				List<WorkflowStateActionLog> results = WorkflowStateActionLog
						.getDataSetInstance()
						.query()
						.equals(WorkflowStateActionLog.FK().workflowInstance().ID(), workflowAPIInstance.getWorkflowInstanceRecord().getId().toString())
						.sortBy("actionDate", SortMode.DESCENDING).filterResults(0, 1).asList();
				for(WorkflowStateActionLog workflowStateActionLog : results) {
					// The action association may be lazy, so it is resolved before its keyword is
					// compared.
					WorkflowStateAction workflowStateAction = HibernateUtil.getOrLazyLoad(workflowStateActionLog.getWorkflowStateAction());
					if(workflowStateAction.getKeyword().equals(action)) {
						result = workflowStateActionLog;
					}
				}
			}
		}

		return result;
	}

	public List<ConversationMessage> getMessages() throws DataSetException {
		// All messages of the instance's conversation, newest first by ID.
		return ConversationMessage.getDataSetInstance().query().equals(ConversationMessage.FK().conversation().ID(), this.getWorkflowInstanceRecord().getConversationId().toString()).sortBy("id", SortMode.DESCENDING).asList();
	}

	public List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getProfileInstancesInfo(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext, ProfileDefinition profile) throws IdentityManagerException {
		// Delegates with this instance; a null result from the implementation becomes an empty
		// list, so callers can iterate without a null check.
		List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> list = getWorkflow().getWorkflowImplementation().getProfileInstancesInfo(this, workflowContext, profile);
		if(list == null) {
			list = new ArrayList<WorkflowProfileInstanceInfo<? extends IBeanAttributes>>();
		}
		return list;
	}

	public String getStage(WorkflowExecutionContext context) throws DataSetException, WorkflowException, IdentityManagerException {
		// Resolution order: the current action's stage if it has one and an ACL grants it, then
		// the state's stage the same way, then the workflow default. Parameters are taken from the
		// level that supplied the stage. Example: the action has a stage but no valid ACL, and the
		// state has a stage with a valid ACL, so the state's stage and parameters are used.
		if(!this.stageIDCacheValidated) {
			if(this.getStateAction() != null && StringUtils.isNotBlank(this.getStateAction().getStageID())) {
				IStageACL acl = this.getStateAction().getValidACLForStage(this, context);
				if(acl != null) {
					this.stageIDCache = acl.getStageID();
					this.stageParametersCache = this.getStateAction().getStateActionRecord().getStageParameters();
				}
			}
			
			if(StringUtils.isBlank(this.stageIDCache) && StringUtils.isNotBlank(this.getState().getStageID())) {
				IStageACL acl = this.getState().getValidACLForStage(this, context);
				if(acl != null) {
					this.stageIDCache = acl.getStageID();
					this.stageParametersCache = this.getState().getStateRecord().getStageParameters();
				}
			}
			
			if(StringUtils.isBlank(this.stageIDCache)) {
				this.stageIDCache = getWorkflow().getStageID();
				this.stageParametersCache = getWorkflow().getWorkflowDatabaseRecord().getStageParameters();
			}
			// Marked as resolved even when the result is blank, so later calls with other contexts
			// reuse the first context's outcome until reload().
			this.stageIDCacheValidated = true;
		}
		return this.stageIDCache;
	}
	
	public String getStageParameters(WorkflowExecutionContext context) throws DataSetException, WorkflowException, IdentityManagerException {
		// Called for its side effect of filling the stage caches before the parameters are read.
		getStage(context);
		return this.stageParametersCache;
	}
	
	public StateDefinition getState() {
		return this.state;
	}

	public StateActionDefinition getStateAction() {
		return this.stateAction;
	}
	
	/**
	 * Obtain the date that the workflow instance enter a subprocess state
	 * @param workflowSubProcess to identify the subprocess to which the subprocess state belongs to.
	 * @return the enter date, or null if unknown
	 * @throws WorkflowException 
	 */
	public Date getSubProcessEnterDate(WorkflowSubProcess workflowSubProcess) throws WorkflowException {
		// The subprocess is mapped to the state action that starts it, and from that to its
		// initial state; without a subprocess or a matching action the result is null.
		SubProcessDefinition subProcessAction = null;
		if(workflowSubProcess != null) {
			StateActionDefinition action = getWorkflow().getStateActionForSubProcess(workflowSubProcess.getId());
			if (action != null) {
				subProcessAction = new SubProcessDefinition(action);
			}
		}
		if(subProcessAction != null) {
			StateDefinition initialSubProcessState = subProcessAction.getInitialState();

			// When the instance currently sits in the initial subprocess state outside any action,
			// the record's last change date is used.
			if(getStateAction() == null && initialSubProcessState != null && getState().getStateRecord().getId().equals(initialSubProcessState.getStateRecord().getId())) {
				return getWorkflowInstanceRecord().getLastChangeDate();
			}
			// Without an initial state there is no enter date to look for.
			if (initialSubProcessState == null) {
				return null;
			}
			// Rebuilds the STATE_CHANGE text that changeState() posts, with "%" as the old state
			// so the LIKE query matches any previous state; the newest matching message by ID
			// gives the enter date.
			String messageToSearch = WorkflowMessages.buildMessage(WorkflowMessages.STATE_CHANGE, CollectionUtils.toMap(WorkflowMessages.NEW_STATE, initialSubProcessState.getStateRecord().getName(), WorkflowMessages.OLD_STATE, "%"));
			ConversationMessage conversationMessage = null;
			try {
				conversationMessage = ConversationMessage
						.getDataSetInstance()
						.query()
						.equals(ConversationMessage.FK().conversation().ID(), this.getWorkflowInstanceRecord().getConversationId().toString())
						.like("message", messageToSearch).sortBy("id", SortMode.DESCENDING).singleValue();
			} catch(DataSetException e) {
				throw new WorkflowException(e);
			}
			if(conversationMessage != null) {
				return conversationMessage.getCreationDate();
			}
		}
		else {
			return null;
		}
		return null;
	}

	public List<String> getUserEmails(String userId) throws IdentityManagerException {
		// Delegates to the workflow implementation for this instance.
		return getWorkflow().getWorkflowImplementation().getUserEmails(this, userId);
	}
	
	public List<String> getUserProfileIDs(WorkflowExecutionContext workflowExecutionContext) {
		// Returns the business IDs of the profiles matched by getUserProfiles(), in the same
		// order.
		List<String> result = new ArrayList<String>();
		for(ProfileDefinition userProfile : this.getUserProfiles(workflowExecutionContext)) {
			result.add(userProfile.getProfileRecord().getProfileBusinessId());
		}
		return result;
	}
	
	public List<ProfileDefinition> getUserProfiles(WorkflowExecutionContext workflowExecutionContext) {
		// Results are cached per user ID; every context without a user ID shares the
		// "<<<noUser>>>" entry.
		String userID = StringUtils.nvl(workflowExecutionContext.getUserID(), "<<<noUser>>>");
		List<ProfileDefinition> result = this.userProfilesCache.get(userID);
		if(result == null) {
			result = new ArrayList<ProfileDefinition>();
			for(ProfileDefinition profile : getWorkflow().getProfiles()) {
				try {
					// Profiles are checked in the order of getWorkflow().getProfiles(); checked
					// exceptions become RuntimeException because this method declares none.
					if(this.validateProfile(workflowExecutionContext, profile)) {
						result.add(profile);
					}
				} catch(IdentityManagerException | DataSetException | ConfigurationException | WorkflowException e) {
					throw new RuntimeException(e);
				}
			}
			this.userProfilesCache.put(userID, result);
		}
		return result;
	}

	public IStageACL getValidACLForStage(WorkflowExecutionContext context, String stageID) throws DataSetException, WorkflowException, IdentityManagerException {
		// While the instance is positioned on an action, that action's ACLs decide; otherwise the
		// state's.
		if(this.getStateAction() != null) {
			return this.getStateAction().getValidACLForStage(this, context, stageID);
		}
		else {
			return this.getState().getValidACLForStage(this, context, stageID);
		}
	}

	public WorkflowDefinition getWorkflow() {
		return this.workflow;
	}

	public Long getWorkflowInstanceID() {
		// Read from the loaded record, which the constructor guarantees through reload().
		return this.getWorkflowInstanceRecord().getId();
	}

	public WorkflowInstance getWorkflowInstanceRecord() {
		return this.workflowInstance;
	}

	public List<WorkflowStateActionLog> getWorkflowStateActionLog(String stateName, String action) {
		// An unknown state yields an empty list; a known state delegates with whatever action
		// definition it holds for the keyword.
		List<WorkflowStateActionLog> result =  new ArrayList<WorkflowStateActionLog>();
		StateDefinition stateDefinition = getWorkflow().getStates().get(stateName);
		if(stateDefinition != null) {
			StateActionDefinition stateActionDefinition = stateDefinition.getAllActions().get(action);
			return getWorkflowStateActionLog(stateActionDefinition);
		}
		return result;
	}

	public List<WorkflowStateActionLog> getWorkflowStateActionLog(String stateName, String action, String profileId) {
		List<WorkflowStateActionLog> result =  new ArrayList<WorkflowStateActionLog>();
		// profileId is a profile business ID, translated to the profile record ID that the logs
		// store.
		Long profileRecordId = getWorkflow().getProfileDefinitionByBusinessID(profileId).getProfileRecord().getId();
		for(WorkflowStateActionLog workflowStateActionLog : getWorkflowStateActionLog(stateName, action)) {
			if(workflowStateActionLog.getWorkflowUserProfileId().equals(profileRecordId)) {
				result.add(workflowStateActionLog);
			}
		}
		return result;
	}

	public List<WorkflowStateActionLog> getWorkflowStateActionLog(StateActionDefinition stateActionDefinition) {
		List<WorkflowStateActionLog> result = new ArrayList<WorkflowStateActionLog>();
		// A DataSetException is printed and an empty list returned, so callers see a failure the
		// same way as no logs.
		try {
			result = getWorkflow().getWorkflowImplementation().getWorkflowStateActionLog(stateActionDefinition, this);
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get all workflow state action logs, for a given state and action
	 * 
	 * @param stateName
	 * @param action
	 * @return the logs sorted by most recent first, or null if the state or action is unknown
	 * @throws DataSetException
	 */
	public List<WorkflowStateActionLog> getWorkflowStateActionLogs(String stateName, String action) throws DataSetException {
		// Unlike getWorkflowStateActionLog(), this queries the dataset directly for every profile,
		// newest first, and returns null rather than an empty list for an unknown state or action.
		List<WorkflowStateActionLog> result = null;
		StateDefinition stateDefinition = this.getWorkflow().getStates().get(stateName);
		if(stateDefinition != null) {
			StateActionDefinition stateActionDefinition = stateDefinition.getAllActions().get(action);
			if(stateActionDefinition != null) {
				result = WorkflowStateActionLog
						.getDataSetInstance()
						.query()
						.equals(WorkflowStateActionLog.FK().workflowInstance().ID(), this.getWorkflowInstanceRecord().getId().toString())
						.equals(WorkflowStateActionLog.FK().workflowStateAction().ID(), stateActionDefinition.getStateActionRecord().getId().toString())
						.sortBy("actionDate", SortMode.DESCENDING).asList();
			}
		}
		return result;
	}

	public WorkflowSubProcess getWorkflowSubProcess(WorkflowStateAction stateAction) {
		// Precedence: the action's own subprocess, then its parent action's, then its state's;
		// null when none has one.
		WorkflowSubProcess workflowSubProcess = null;
		if(stateAction.getWorkflowSubProcess() != null) {
			workflowSubProcess = stateAction.getWorkflowSubProcess();
		}
		else if(stateAction.getWorkflowStateAction() != null && stateAction.getWorkflowStateAction().getWorkflowSubProcess() != null) {
			workflowSubProcess = stateAction.getWorkflowStateAction().getWorkflowSubProcess();
		}
		else if(stateAction.getWorkflowState().getWorkflowSubProcess() != null) {
			workflowSubProcess = stateAction.getWorkflowState().getWorkflowSubProcess();
		}
		return workflowSubProcess;
	}

	public boolean hasStage(WorkflowExecutionContext context) throws DataSetException, WorkflowException, IdentityManagerException {
		// Uses getStage(), so the first call's context decides for later calls until reload().
		return StringUtils.isNotBlank(getStage(context));
	}

	public boolean hasStageACLReadonly(IDIFContext context, String stageID) throws DataSetException, ConfigurationException, WorkflowException, IdentityManagerException {
		// Read-only mode short-circuits to true before any ACL lookup; otherwise read-only
		// requires an ACL that exists and is flagged read-only.
		if(WorkflowManager.isWorkflowReadonlyMode(context)) {
			return true;
		}
		IStageACL acl = getValidACLForStage(new WorkflowExecutionContext(context), stageID);
		return acl != null && acl.isReadonly();
	}

	public boolean haveAllProfileInstancesExecutedAction(ProfileDefinition profile, StateActionDefinition stateAction, WorkflowExecutionContext workflowExecutionContext) throws IdentityManagerException, DataSetException {
		// When the profile validates a users group, the distinct user IDs from that group logged
		// for this instance, action and profile are counted and compared with the group size.
		// Example: a group of 3 with logs from u1, u1 and u2 counts 2, so the result is false. A
		// non-blank profile business ID also requires the implementation to agree.
		String groupID = profile.getProfileRecord().getGroupId();
		String businessID = profile.getProfileRecord().getProfileBusinessId();
		boolean isValid = true;
		if(profile.validateUsersGroudID()) {
			List<String> groupUserIDList = new ArrayList<String>(DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUserIDsInGroup(groupID));
			pt.bratevex.dif.model.dataset.Query<WorkflowStateActionLog> query = WorkflowStateActionLog.getDataSetInstance().query()
					.equals(WorkflowStateActionLog.FK().workflowInstance().ID(), this.getWorkflowInstanceRecord().getId().toString())
					.equals(WorkflowStateActionLog.FK().workflowStateAction().ID(), stateAction.getStateActionRecord().getId().toString())
					.equals(WorkflowStateActionLog.FK().workflowUserProfile().ID(), profile.getProfileRecord().getId().toString())
					.in("userId", new ArrayList<String>(groupUserIDList));
			query.addField("userId");
			query.setDistinct(true);
			long totalUsersThatHaveExecuted = query.count();
			isValid = groupUserIDList.size() == totalUsersThatHaveExecuted;
		}

		return isValid && (StringUtils.isBlank(businessID) || getWorkflow().getWorkflowImplementation().haveAllProfileInstancesExecutedAction(this, stateAction, workflowExecutionContext, profile));
	}

	public boolean haveAllProfileInstancesExecutedAction(StateActionDefinition stateAction, WorkflowExecutionContext workflowExecutionContext) throws DataSetException, IdentityManagerException {
		boolean haveExecuted = true;
		// Only ACL entries of type ExecuteOnlyWhenAllUsersOfProfileExecutedAction are checked; the
		// loop stops at the first one not satisfied, and true is returned when there are none.
		for(StateActionACLDefinition aclEntry : stateAction.getAclEntries()) {
			if(ActionType.fromDBFormat(aclEntry.getStateActionAclRecord().getActionType()) == ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction) {
				haveExecuted = haveAllProfileInstancesExecutedAction(aclEntry.getProfile(), stateAction, workflowExecutionContext);
				
			}
			
			if(!haveExecuted) {
				break;
			}
		}
		return haveExecuted;
	}

	public boolean isActionExecuted(String stateName, String stateAction) {
		// Checks without profile filtering and caches the result under "state#action" until
		// reload(); later log changes are not seen meanwhile.
		String key = stateName + "#" + stateAction;
		Boolean executed = this.executedActionsCache.get(key);
		if(executed == null) {
			executed = isActionExecuted(stateName, stateAction, null, null);
			this.executedActionsCache.put(key, executed);
		}
		return executed;
	}
	
	/**
	 * Validate if an action has been executed. If profileName or profileBusinessId are null or
	 * empty, any log entry for the action counts. If the state is not found, the state and action
	 * are taken as prefixes and any matching action with log entries counts.
	 * 
	 * @param stateName
	 * @param action
	 * @param profileName
	 * @param profileBusinessId
	 * @return T if the action has been executed
	 */
	public boolean isActionExecuted(String stateName, String action, String profileName, String profileBusinessId) {
		StateDefinition stateDefinition = this.getWorkflow().getStates().get(stateName);
		if(stateDefinition != null) {
			StateActionDefinition stateActionDefinition = stateDefinition.getAllActions().get(action);
			if(stateActionDefinition != null) {
				return isActionExecuted(stateActionDefinition, profileName, profileBusinessId);
			}
			// A known state with an unknown action returns false without trying the prefix
			// fallback.
			return false;
		}
		else {
			// When the state name matches no state, the names act as prefixes and the first
			// matching action with any log makes the result true.
			List<StateActionDefinition> stateActions = getWorkflow().getPrefixedStateActions(stateName, action);
			boolean result = false;
			if(stateActions != null) {
				for(StateActionDefinition stateActionDefinition : stateActions) {
					result = !getWorkflowStateActionLog(stateActionDefinition).isEmpty();
					if(result) {
						break;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Validate if an action has been executed. If profileName or profileBusinessId are null or
	 * empty, any log entry for the action counts.
	 * 
	 * @param stateActionDefinition
	 * @param profileName
	 * @param profileBusinessId
	 * @return T if the action has been executed
	 */
	public boolean isActionExecuted(StateActionDefinition stateActionDefinition, String profileName, String profileBusinessId) {
		try {
			// Profile filtering needs both names; if either is blank, any log entry for the action
			// counts.
			boolean dismissProfile = StringUtils.isBlank(profileName) || StringUtils.isBlank(profileBusinessId);
			if(dismissProfile) {
				List<WorkflowStateActionLog> dismissingProfileList = getWorkflow().getWorkflowImplementation().getWorkflowStateActionLog(stateActionDefinition, this);
				return dismissingProfileList != null && !dismissingProfileList.isEmpty();
			}
			else {
				// Logs are grouped by profile record ID into lists of business IDs; profileName is
				// resolved as a profile business ID. Example: map {7: ["A"]}, profileName
				// resolving to 7, profileBusinessId "A" gives true.
				Map<Long, List<String>> map = getWorkflow().getWorkflowImplementation().getWorkflowStateActionLogByProfileID(stateActionDefinition, this);
				Long profileId = getWorkflow().getProfileDefinitionByBusinessID(profileName).getProfileRecord().getId();
				return map.containsKey(profileId) && map.get(profileId).contains(profileBusinessId);
			}
		} catch (DataSetException e) {
			// A DataSetException is printed and the action is reported as not executed.
			e.printStackTrace();
		}
		return false;
	}

	public boolean isActionExecuted(WorkflowStateAction stateAction) {
		// Goes through the cached state and keyword variant.
		return isActionExecuted(stateAction.getWorkflowState().getKeyword(), stateAction.getKeyword());
	}
	
	public boolean isActionRunning(WorkflowStateAction stateAction) {
		// Builds the same "state#action" key used by declareStateActionAsRunning().
		String stateKeyword = stateAction.getWorkflowState().getKeyword();
		String actionKeyword = stateAction.getKeyword();
		String key = stateKeyword + "#" + actionKeyword;
		return this.runningActionsCache.contains(key);
	}

	public boolean isFinal() {
		// Reads the final flag of the current state's record.
		return getState().getStateRecord().isIsFinal();
	}
	
	public boolean isValidACLForStageID(WorkflowExecutionContext context, String stageID) throws DataSetException, WorkflowException, IdentityManagerException {
		// True when either the current action's or the current state's ACL grants the stage.
		return getValidACLForStage(context, stageID) != null;
	}

	public MailAction parseEmailToSend(WorkflowAPIInstance workflowInstance, WorkflowExecutionContext workflowContext, MailAction mail) throws DataSetException, WorkflowException {
		// Delegates to the workflow implementation with the given instance and context.
		return getWorkflow().getWorkflowImplementation().parseEmailToSend(workflowInstance, workflowContext, mail);
	}

	public void prepareDetailsStageAccess(IDIFContext context) throws DataSetException, WorkflowException {
		// Delegates to the workflow implementation with this instance.
		getWorkflow().getWorkflowImplementation().prepareDetailsStageAccess(this, context);
	}

	public WorkflowAPIInstance reload() throws WorkflowException, DataSetException, ConfigurationException {

		// If no record is found, the workflowInstance field is left null before
		// WorkflowInvalidException is thrown.
		this.workflowInstance = WorkflowManager.getInstance().getWorkflowPersistedInstance(this.workflowInstanceID);
		if(this.workflowInstance != null) {
			this.workflow = WorkflowManager.getInstance().getWorkflowForInstance(this.workflowInstance);
			// Every derived cache is reset before the state is resolved, so nothing computed for a
			// previous state survives; cacheItems is not touched.
			this.availableActions = null;
			this.contextParamsCache = null;
			this.businessObjectCache = null;
			this.stageIDCache = null;
			this.stageIDCacheValidated = false;
			this.executedActionsCache.clear();
			this.runningActionsCache.clear();
			this.userProfilesCache.clear();
			this.state = this.workflow.getState(this.workflowInstance.getWorkflowState().getKeyword());
			if(this.workflowInstance.getWorkflowStateAction() != null) {
				this.stateAction = this.state.getAction(this.workflowInstance.getWorkflowStateAction().getKeyword());
				if(this.stateAction == null) {
					// Actions that are not defined in the current state, such as subprocess
					// actions, are looked up by keyword in the workflow's subprocess actions.
					this.stateAction = getWorkflow().getStateActionForSubProcess(this.workflowInstance.getWorkflowStateAction().getKeyword());
				}
			}
			else {
				this.stateAction = null;
			}
			return this;
		}
		throw new WorkflowInvalidException("Workflow instance does not exist");
	}

	public WorkflowAPIInstance reloadBusinessObject() {
		// Only marks the cache empty; the object is fetched again on the next getBusinessObject()
		// call.
		this.businessObjectCache = null;
		return this;
	}

	public void reportParameterErrors(Map<String, ParameterErrorList> errors, Map<String, String> parameterNames) {
		// Stored under two fixed keys in cacheItems, which reload() keeps.
		addItemToCache("parameterErrorsContribs", errors);
		addItemToCache("parameterErrorsContribsTranslation", parameterNames);
	}

	public void touch() throws Exception {
		// Runs in the current transaction and sets lastChangeDate to now, the value
		// getSubProcessEnterDate() returns while the instance sits in an initial subprocess state.
		DIFRepositoryFactory.executeTaskSameTransaction(new TransactionExecuter<Object>() {

			@Override
			public Object executeLogic(IBeanAttributes... beans) throws Exception {
				getWorkflowInstanceRecord().setLastChangeDate(new Timestamp(System.currentTimeMillis()));
				WorkflowInstance.getDataSetInstance().update(getWorkflowInstanceRecord());
				return null;
			}

		}, new IBeanAttributes[] {});
	}

	public void triggerAutoActionsForCurrentState(WorkflowExecutionContext workflowContext) throws DataSetException, WorkflowException, IdentityManagerException {
		try {
			// Non-final states and final states outside a subprocess scan their actions; a final
			// state inside a subprocess instead executes the action that started that subprocess.
			if(!this.getState().getStateRecord().isIsFinal() || this.getState().getStateRecord().getWorkflowSubProcess() == null) {
				for(StateActionDefinition action : this.getState().getActionsForAction(this.stateAction).values()) {
					// An action whose execution condition fails goes to
					// WorkflowManager.executeAction() with the flags false and true, and the scan
					// continues.
					if(!action.isValidExecutionConditionRule(this, workflowContext)) {
						WorkflowManager.getInstance().executeAction(this, workflowContext, action, null, null, null, false, true);
					}
					else if(action.isAutoExecute() && action.hasAccess(this, workflowContext) && action.isValidConditionRule(this, workflowContext)) {
						// Untriggered auto actions run at once; time-based triggered ones run only
						// once their target date has been cleared, and other triggered ones do not
						// run here.
						boolean execute = !action.isTriggered();
						if(action.isTriggered() && action.getTriggerType().isTimeBased()) {
							DIFLogger.getLogger().debug("     - Checking auto action (time based trigger) " + action.getStateActionRecord().getKeyword());
							execute = WorkflowActionTriggers.hasTargetDateForTriggerStateActionBeenCleared(this, action.getStateActionRecord());
						}
						if(execute) {
							action.execute(this, workflowContext, null, null, null);
							// The first auto action executed ends the scan, so at most one runs
							// per call.
							break;
						}
					}
					else if(action.isSubProcess()) {
						// A subprocess action is initialized; the scan stops on success and goes
						// on to the next action on failure.
						WorkflowActionResult result = WorkflowManager.getInstance().initializeSubProcess(this, workflowContext, action, null);
						if(result.isSuccess()) {
							break;
						}
					}
				}
			}
			else {
				StateActionDefinition stateActionForSubProcess = this.getWorkflow().getStateActionForSubProcess(this.getState().getStateRecord().getWorkflowSubProcess().getName());
				if(stateActionForSubProcess != null) {
					// The trailing true is passed only on this path, when leaving a finished
					// subprocess.
					stateActionForSubProcess.execute(this, workflowContext, null, null, null, true);
				}
			}
		} catch(Throwable e) {
			// Every Throwable, including the declared checked exceptions, is rethrown wrapped in a
			// WorkflowException.
			throw new WorkflowException(new Exception(e));
		}
	}

	public boolean validateProfile(WorkflowExecutionContext workflowExecutionContext, ProfileDefinition profile) throws IdentityManagerException, DataSetException, WorkflowException, ConfigurationException {
		// Direct access granted for this instance in the session matches every profile, and
		// getUserProfiles() caches that result for the user.
		if (workflowExecutionContext.getContext() != null && WorkflowManager.getInstance().hasBeenGrantedDirectAccessToWorkflowInstanceID(workflowExecutionContext.getContext().getSession(), getWorkflowInstanceID())) {
			return true;
		}
		String groupID = profile.getProfileRecord().getGroupId();
		String businessID = profile.getProfileRecord().getProfileBusinessId();
		boolean isValid = true;
		// A group restriction needs a user whose profile ID equals the group ID or whose groups
		// contain it. Example: group "G", user profile "P" with groups ["G"] passes; with a blank
		// profile business ID the result is then true.
		if(StringUtils.isNotBlank(groupID)) {
			isValid = workflowExecutionContext.getUser() != null && (groupID.equals(workflowExecutionContext.getUser().getProfileID()) || workflowExecutionContext.getUser().getGroupIDs().contains(groupID));
		}
		return isValid && (StringUtils.isBlank(businessID) || getWorkflow().getWorkflowImplementation().validateProfile(this, workflowExecutionContext, profile));
	}
}
