package pt.bratevex.dif.workflow;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.conversation.ConversationManager;
import pt.bratevex.dif.conversation.IConversationInterceptor;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.Conversation;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionList;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionListItem;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowCustomForm;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowDynamicForm;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstanceDynForm;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowUserProfile;
import pt.bratevex.dif.dem.objects.messages.MessageUtils;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.filebundle.FileBundleManager;
import pt.bratevex.dif.filebundle.IFileBundleInterceptor;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.hibernate.DMLOperation;
import pt.bratevex.dif.model.hibernate.IDIFModelTrigger;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.jobs.DIFJob;
import pt.bratevex.dif.utils.jobs.DIFJobsManager;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.actions.ActionContextParameters;
import pt.bratevex.dif.workflow.actions.IStateActionCommentQuestionHandler;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionClearExecutedStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionLinkStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionResult;
import pt.bratevex.dif.workflow.actions.WorkflowActionResultState;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.bpmn.WorkflowBPMNGenerator;
import pt.bratevex.dif.workflow.definition.AbstractProfileDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.ActionType;
import pt.bratevex.dif.workflow.definition.ActionTypeACLForContext;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowAPIInstanceLazyLoadProxy;
import pt.bratevex.dif.workflow.definition.WorkflowActionTriggers;
import pt.bratevex.dif.workflow.definition.WorkflowConstants;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowCanNotCreateInstanceException;
import pt.bratevex.dif.workflow.exceptions.WorkflowDoesNotExistException;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.CommonUtils;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 *
 * Main manager for all operations regarding workflows.
 *
 */
@SuppressWarnings("rawtypes")
public class WorkflowManager {

	public final static String								WORKFLOW_API_INSTANCE_IN_CACHE = "__WorkflowAPIInstanceInCache";

	public static boolean									autoStartBPMNDiagramGenerator = true;

	private static WorkflowConversationInterceptor			conversationInterceptor;

	private static WorkflowFilesInterceptor					filesInterceptor;

	private static boolean									hasAddedTriggers = false;

	private static WorkflowManager							instance = null;

	private static Thread									startThread = null;

	private static DIFJob									timeTriggersJob;

	static {
		// Both interceptors are resolved once, when the class loads, using the simple class name
		// as the IoC binding ID.
		conversationInterceptor      = (WorkflowConversationInterceptor) DIFIoCRegistry.getRegistry().getImplementation(IConversationInterceptor.class, WorkflowConversationInterceptor.class.getSimpleName());
		filesInterceptor             = (WorkflowFilesInterceptor) DIFIoCRegistry.getRegistry().getImplementation(IFileBundleInterceptor.class, WorkflowFilesInterceptor.class.getSimpleName());

	}

	/**
	 * Gets the workflow conversation interceptor.
	 *
	 * @return the conversation interceptor
	 */
	public static WorkflowConversationInterceptor getConversationInterceptor() {
		return conversationInterceptor;
	}

	/**
	 * The next getInstance builds and initializes a new manager, which re-reads implementations
	 * and rebuilds all caches.
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}

	public static synchronized void startInBackground() {
		startInBackground(null);
	}

	@Deprecated
	public static synchronized void startInBackground(final Runnable onFinish) {
		// A job is scheduled only while no instance exists. The job builds the singleton on its
		// own thread and then runs onFinish.
		if (instance == null) {
			SingleRunJob newJob = new SingleRunJob(null, false) {

				@Override
				protected boolean executeEachTime() throws Exception {
					WorkflowManager.getInstance();
					if (onFinish != null) {
						onFinish.run();
					}
					return true;
				}
			};
			newJob.start();
		}
	}

	/**
	 * Gets the single instance of WorkflowManager.
	 *
	 * @return single instance of WorkflowManager
	 *
	 * @throws WorkflowException
	 * @throws DataSetException
	 * @throws ConfigurationException
	 */
	public static synchronized WorkflowManager getInstance() throws WorkflowException, DataSetException, ConfigurationException {

		// Initialization runs inside this synchronized method, so concurrent callers wait until
		// all workflows are loaded.
		if (instance == null) {
			instance = new WorkflowManager();
			instance.initialize();
		}
		// The time events job is added once and survives resetInstance, because only the instance
		// field is cleared there.
		if (timeTriggersJob == null) {
			timeTriggersJob = DIFJobsManager.addJob(new WorkflowTimeEventsJob());
		}
		return instance;
	}

	/**
	 * Deletes all versions of a workflow from the system.
	 * All the records will be permanently deleted.
	 * <b>Use with care.</b>
	 *
	 * @param workflowBusinessClassID
	 * @param deleteExistingInstances
	 *
	 * @throws DataSetException
	 */
	public static void deleteAllWorkflowVersions(String workflowBusinessClassID, boolean deleteExistingInstances) throws DataSetException {

		// The phases below are committed one by one, and each commit is followed by a new
		// transaction. Dependent rows are gone before the rows they reference are deleted. A
		// failure in a later phase leaves the earlier phases committed.
		DIFRepositoryFactory.openTransaction();

		// These are the IDs of every version of the business class as one comma-separated string,
		// for example "12,15,19", used in the IN filters below.
		String workflowRecordIDs = CollectionUtils.listToCommaSeparatedString(
			Workflow.getDataSetInstance().query().equals("businessClassId", workflowBusinessClassID).asList(),
			"id"
		);


		// Instances are removed only when asked to and when at least one version exists.
		if (deleteExistingInstances && StringUtils.isNotBlank(workflowRecordIDs)) {

			for (WorkflowInstance workflowInstance : WorkflowInstance.getDataSetInstance().query().in(WorkflowInstance.FK().workflow().ID(), workflowRecordIDs).asList()) {

				Long conversationID = workflowInstance.getConversationId();

				WorkflowInstance.getDataSetInstance().delete(workflowInstance);

				// The conversation is deleted after its instance, because the instance holds its
				// ID.
				if (conversationID != null) {
					Conversation.getDataSetInstance().delete(conversationID.toString());
				}
			}
		}

		//	Finalize delete of instances
		DIFRepositoryFactory.getSession().getTransaction().commit();
		DIFRepositoryFactory.getSession().beginTransaction();

		//	Delete the Workflow Action Lists

		DIFRepositoryFactory.getSession().
		createQuery(
			"delete from " + WorkflowActionListItem.class.getSimpleName() + " where " + WorkflowActionListItem.FK().workflowActionList().ID() + " in (select id from " + WorkflowActionList.class.getSimpleName() + " where " + WorkflowActionList.FK().workflow().BUSINESSCLASSID() + " = :businessClassId)").
			setParameter("businessClassId", workflowBusinessClassID).
			executeUpdate();

		DIFRepositoryFactory.getSession().getTransaction().commit();
		DIFRepositoryFactory.getSession().beginTransaction();

		//	Delete the Workflow States and their Actions

		for (Workflow workflow : Workflow.getDataSetInstance().query().in("id", workflowRecordIDs).asList()) {
			// For each state, stage ACLs go first and then the actions, each action's own children
			// being removed before it.
			for (WorkflowState workflowState : workflow.getWorkflowStates()) {
				//	Delete the stage ACLs for states
				DIFRepositoryFactory.getSession().
				createQuery(
					"delete from " + WorkflowStateStageAcl.class.getSimpleName() + " where " + WorkflowStateStageAcl.FK().workflowState().ID() + "=" + workflowState.getId()).
					executeUpdate();

				//	Delete the actions
				deleteStateActions(workflowState.getWorkflowStateActions());
			}
		}

		DIFRepositoryFactory.getSession().getTransaction().commit();
		DIFRepositoryFactory.getSession().beginTransaction();

		//	Delete the states

		DIFRepositoryFactory.getSession().
		createQuery(
			new StringBuilder()
			.append("delete from ").append(WorkflowState.class.getSimpleName())
			.append(" where ")
			.append(WorkflowState.FK().workflow().ID())
			.append(" in (select id from ").append(Workflow.class.getSimpleName()).append(" where ")
			.append("businessClassId")
			.append(" = :businessClassId")
			.append(")")
			.toString()).
			setParameter("businessClassId", workflowBusinessClassID).
			executeUpdate();

		//	Delete the subprocesses

		DIFRepositoryFactory.getSession().
		createQuery(
			new StringBuilder()
			.append("delete from ").append(WorkflowSubProcess.class.getSimpleName())
			.append(" where ")
			.append(WorkflowSubProcess.FK().workflow().ID())
			.append(" in (select id from ").append(Workflow.class.getSimpleName()).append(" where ")
			.append("businessClassId")
			.append(" = :businessClassId")
			.append(")")
			.toString()).
			setParameter("businessClassId", workflowBusinessClassID).
			executeUpdate();

		//	Delete the workflow

		DIFRepositoryFactory.getSession().
		createQuery(
			new StringBuilder()
			.append("delete from ").append(Workflow.class.getSimpleName())
			.append(" where ")
			.append("businessClassId")
			.append(" = :businessClassId")
			.toString()).
			setParameter("businessClassId", workflowBusinessClassID).
			executeUpdate();

		DIFRepositoryFactory.getSession().getTransaction().commit();
	}

	/**
	 * This activates the readonly mode for the current request even if the user has writeable access to the workflow step.<br>
	 * <br>
	 * <b>Notice that this mode is activated for the current time in request mode and does not persist for future requests!</b>
	 *
	 * @param context
	 */
	public static void activateWorkflowStageReadonlyMode(IDIFContext context) {
		WorkflowManager.activateWorkflowStageReadonlyMode(context, context.getStageInstance().getID());
	}

	/**
	 * This activates the readonly mode for the current request even if the user has writeable access to the workflow step.<br>
	 * <br>
	 * <b>Notice that this mode is activated for the current time in request mode and does not persists for future requests!</b>
	 *
	 * @param context
	 * @param stageID
	 */
	public static void activateWorkflowStageReadonlyMode(IDIFContext context, String stageID) {
		context.getRequest().addParameter("WorkflowReadonlyMode:stage:" + stageID, "true");
	}

	/**
	 * Checks if the readonly mode is active for any stage in the current request.
	 *
	 * @param context
	 *
	 * @return
	 */
	public static boolean isWorkflowReadonlyMode(IDIFContext context) {
		Object param = context.getRequest().getParameter("WorkflowReadonlyMode");
		return param != null && "true".equalsIgnoreCase(StringUtils.toStringOrNull(param));
	}

	/**
	 * This method returns true if there are configurations denying write access to the current workflow stage or if the
	 * activateWorkflowStageReadonlyMode(IDIFContext) was called before in the request.
	 *
	 * @param context
	 *
	 * @return
	 *
	 * @throws DataSetException
	 * @throws ConfigurationException
	 * @throws IdentityManagerException
	 * @throws WorkflowException
	 */
	public static boolean isWorkflowStageReadonlyMode(IDIFContext context) throws DataSetException, ConfigurationException, WorkflowException, IdentityManagerException {
		if (isWorkflowReadonlyMode(context)) {
			return true;
		}
		// The per-stage flag uses the key set by activateWorkflowStageReadonlyMode. The stage ACLs
		// are consulted only when neither request flag is set.
		String readonlyForStageActivated = StringUtils.toStringOrNull(context.getRequest().getParameter("WorkflowReadonlyMode:stage:" + context.getStageInstance().getID()));
		if ("true".equalsIgnoreCase(readonlyForStageActivated)) {
			return true;
		}

		// With no instance in the request, the stage is not read-only.
		WorkflowAPIInstance workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(null, context);

		if (workflowInstance == null) {
			return false;
		}

		return workflowInstance.hasStageACLReadonly(context, context.getStageInstance().getID());
	}

	/**
	 * Recursive command to delete the actions associated with a workflow state
	 *
	 * @param workflowStateActions			List of {@link WorkflowStateAction} to delete
	 * @throws DataSetException				For database access errors
	 */
	private static void deleteStateActions(Set<WorkflowStateAction> workflowStateActions) throws DataSetException {

		for (WorkflowStateAction stateAction : workflowStateActions) {

			//	Delete sub-actions first
			if (stateAction.getWorkflowStateActions() != null) deleteStateActions(stateAction.getWorkflowStateActions());

			//	Delete the actions ACL rules
			DIFRepositoryFactory.getSession().
				createQuery("delete from " + WorkflowActionStageAcl.class.getSimpleName() + " where " + WorkflowActionStageAcl.FK().workflowStateAction().ID() + "=" + stateAction.getId()).
				executeUpdate();

			//	And finally delete the action
			WorkflowStateAction.getDataSetInstance().delete(stateAction);
		}

	}

	/**
	 * Gets the action ID.
	 *
	 * @param workflowActionClass the workflow action class
	 *
	 * @return the action ID
	 */
	public static String getActionID(Class<? extends IWorkflowAction> workflowActionClass) {
		// The class must carry @IoCBindingID. Without it getAnnotation returns null and this
		// throws NullPointerException.
		return workflowActionClass.getAnnotation(IoCBindingID.class).value();
	}

	/**
	 * Gets the workflow ID.
	 *
	 * @param workflowClass the workflow class
	 *
	 * @return the workflow ID
	 */
	public static String getWorkflowID(Class<? extends IWorkflow> workflowClass) {
		return workflowClass.getAnnotation(IoCBindingID.class).value();
	}

	/**
	 * Gets the messages.
	 *
	 * @param language the language
	 *
	 * @return the messages
	 */
	public static Map<String, String> getMessages(String language) {
		return DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class).getMessageList(WorkflowManager.class).getMessages(language);
	}

	public static List<WorkflowStateActionLog> getWorkflowStateActionLog(StateActionDefinition stateAction, Long workflowInstanceID) throws DataSetException {
		// Logs are matched by action keyword rather than record ID. workflowInstanceID must not be
		// null.
		return WorkflowStateActionLog.getDataSetInstance().query().equals(WorkflowStateActionLog.FK().workflowInstance().ID(), workflowInstanceID.toString()).
				equals(WorkflowStateActionLog.FK().workflowStateAction().KEYWORD(), stateAction.getStateActionRecord().getKeyword()).asList();
	}

	public static Map<Long, List<String>> getWorkflowStateActionLogByProfileID(StateActionDefinition stateAction, Long workflowInstanceID) throws DataSetException {
		Map<Long, List<String>> logCacheByProfileID = new HashMap<Long, List<String>>();

		for (WorkflowStateActionLog log : getWorkflowStateActionLog(stateAction, workflowInstanceID)) {
			// Logs without a profile or without a user business ID are left out. Example: three
			// logs for profile 7 by users "a", "b" and "a" give 7 -> [a, b, a].
			Long profileID = log.getWorkflowUserProfileId();

			if (profileID != null && StringUtils.isNotBlank(log.getUserBusinessId())) {
				List<String> actionsForProfile = logCacheByProfileID.get(profileID);

				if (actionsForProfile == null) {
					actionsForProfile = new ArrayList<String>();
					logCacheByProfileID.put(profileID, actionsForProfile);
				}

				actionsForProfile.add(log.getUserBusinessId());
			}
		}

		return logCacheByProfileID;
	}

	private static boolean hasLastSubProcessEndedWithErrorState(WorkflowAPIInstance workflowAPIInstance, StateDefinition previousState) {
		// This is true when the previous state is a non-success final state of the subprocess that
		// the instance's current state action belongs to.
		return 	previousState.getStateRecord().isIsFinal() &&
				!previousState.getStateRecord().isIsFinalSuccess() &&
				previousState.getStateRecord().getWorkflowSubProcess() != null &&
				workflowAPIInstance.getStateAction() != null &&
				previousState.getStateRecord().getWorkflowSubProcess().getId().equals(workflowAPIInstance.getStateAction().getStateActionRecord().getWorkflowSubProcessId());
	}

	/**
	 * Gets the workflow files interceptor.
	 *
	 * @return the files interceptor
	 */
	public static WorkflowFilesInterceptor getFilesInterceptor() {
		return filesInterceptor;
	}

	public static void sortActionDefinitions(List<StateActionDefinition> childActions, final boolean eventsToEnd) {
		childActions.sort(new Comparator<StateActionDefinition>() {

			@Override
			public int compare(StateActionDefinition o1, StateActionDefinition o2) {
				boolean o1isEvent = o1.isTriggered() || o1.isExecuteOnError();
				boolean o2isEvent = o2.isTriggered() || o2.isExecuteOnError();

				if (eventsToEnd && o1isEvent && !o2isEvent) {
					return 1;
				}

				if (eventsToEnd && !o1isEvent && o2isEvent) {
					return -1;
				}

				return o1.getStateActionRecord().getId().compareTo(o2.getStateActionRecord().getId());
			}
		});
	}

	public static void sortActions(List<WorkflowStateAction> childActions, final boolean eventsToEnd) {
		childActions.sort(new Comparator<WorkflowStateAction>() {

			@Override
			public int compare(WorkflowStateAction o1, WorkflowStateAction o2) {
				boolean o1isEvent = StateActionDefinition.isTriggered(o1) || StateActionDefinition.isExecuteOnError(o1);
				boolean o2isEvent = StateActionDefinition.isTriggered(o2) || StateActionDefinition.isExecuteOnError(o2);

				if (eventsToEnd && o1isEvent && !o2isEvent) {
					return 1;
				}

				if (eventsToEnd && !o1isEvent && o2isEvent) {
					return -1;
				}

				return o1.getId().compareTo(o2.getId());
			}
		});
	}


	private ArrayList<String>					workflowActionTypes;

	private Map<String, IWorkflow>				workflowByBusinessID;

	private Map<Long, Workflow>					workflowById = new HashMap<>();

	private Map<String, WorkflowDefinition>		workflowDefinitionCache = new HashMap<String, WorkflowDefinition>();

	/**
	 * Instantiates a new workflow manager.
	 * Private constructor because this is a singleton class.
	 */
	private WorkflowManager() {
		// The static flag registers the model trigger once per JVM. A later resetInstance and
		// rebuild does not add a second trigger.
		if (!hasAddedTriggers) {

			//	Add an hook to the WorkflowInstance table on insert and update to trigger last change date change
			DIFModel.registerTrigger(WorkflowInstance.class, DMLOperation.ALL, new IDIFModelTrigger<WorkflowInstance>() {

				@Override
				@SuppressWarnings("unchecked")
				public boolean execute(WorkflowInstance workflowInstance, DMLOperation operation) {

					//	Only handle operations of insert and update
					if (operation != DMLOperation.INSERT && operation != DMLOperation.UPDATE) return false;

					Timestamp now = new Timestamp(System.currentTimeMillis());

					// The start date is set only on insert and only when the caller left it null,
					// so an explicit start date is kept.
					if (operation == DMLOperation.INSERT && workflowInstance.getStartDate() == null) {
						DIFLogger.getLogger().debug("> Workflow start date set to : " + now);
						// New start date
						workflowInstance.setStartDate(now);
					}

					if (operation == DMLOperation.INSERT || operation == DMLOperation.UPDATE) {

						DIFLogger.getLogger().debug("»»» Workflow last action changed to : " + now);

						//	Modification of last date regardless the operation
						workflowInstance.setLastChangeDate(now);

						boolean hasPendingTimeEvents = false;
						try {
							// The pending time event flag is recomputed on every save.
							// validateTimeEvents() only scans instances where this flag is true.
							hasPendingTimeEvents = WorkflowActionTriggers.hasTimeEvents(new WorkflowAPIInstanceLazyLoadProxy(workflowInstance));

							workflowInstance.setHasPendingTimeEvent(hasPendingTimeEvents);
						}catch (DataSetException | ConfigurationException | WorkflowException  | ParseException e) {
							// execute declares no checked exceptions, so failures are rethrown
							// unchecked and abort the save.
							throw new RuntimeException(e);
						}

					}

					return true;
				}
			});

			hasAddedTriggers = true;
		}
	}

	/**
	 * Activates a workflow version making it active instead of the actual one.<br>
	 * This method will deactivate any other active version if there is one.
	 *
	 * @param workflowToActivate							The workflow to activate
	 * @param migrateOpenInstancesToNewVersion				If we allow migrating existing instances associated with the previous active workflow
	 * @throws DataSetException								For database access errors
	 * @throws WorkflowException							If it fails to associate the workflow database version with the building framework implementation
	 */
	public void activateWorkflowVersion(Workflow workflowToActivate, boolean migrateOpenInstancesToNewVersion) throws DataSetException, WorkflowException {

		if (workflowToActivate == null) {
			throw new WorkflowException("No workflow to activate was given!");
		}

		// Activating a version that is already active does nothing, and no instances are migrated.
		if (!workflowToActivate.isIsActive()) {

			// openTransaction reports whether a transaction was already open. The commit below
			// runs only when this call opened it, so an enclosing caller's transaction stays open.
			boolean wasActive = DIFRepositoryFactory.openTransaction();

			//	Activate the new workflow version
			workflowToActivate.setIsActive(true);
			workflowToActivate = Workflow.getDataSetInstance().update(workflowToActivate);

			//	And deactivate all other active versions
			StringBuilder b = new StringBuilder();

			// All other active versions of the same business class are deactivated. Excluding the
			// new ID keeps exactly one active version.
			b.append("update "  + Workflow.class.getSimpleName());
			b.append("   set isActive = false");
			b.append(" where businessClassId = :businessClassId");
			b.append("   and isActive = true");
			b.append("   and id <> " + workflowToActivate.getId());

			DIFRepositoryFactory.getSession().
				createQuery(b.toString()).
				setParameter("businessClassId", workflowToActivate.getBusinessClassId()).
				executeUpdate();

			if (!wasActive) DIFRepositoryFactory.getSession().getTransaction().commit();

			//	Force reload of workflow definition to validate new definition
			//	and display any errors in logs
			//	May throw exception
			try {
				// The definition is loaded right away so that configuration errors in the new
				// version surface at activation time. ConfigurationException is wrapped, so
				// callers only handle WorkflowException.
				WorkflowManager.getInstance().getWorkflowDefinition(workflowToActivate.getId(), false);
			}catch (ConfigurationException e) {
				throw new WorkflowException(e);
			}

			//	Convert already started instances?
			if (migrateOpenInstancesToNewVersion) {

				DIFLogger.getLogger().info("[Workflow Manager]       - Converting instance(s) of older versions...");

				// The migration runs with the WorkflowInstance UPDATE trigger suspended, so
				// migrated instances keep their last change date and pending time event flag. The
				// finally block resumes the trigger even when migration throws.
				wasActive = DIFRepositoryFactory.openTransaction();
				//	Convert all open instances of the current active workflow to the new version
				DIFModel.suspendTriggers(WorkflowInstance.class, DMLOperation.UPDATE);

				try {

					//	Cache all states of new workflow as Map<KEYWORD, STATE>
					Map<String, WorkflowState> newStatesMap = new HashMap<String, WorkflowState>();
					for (WorkflowState state : WorkflowState.getDataSetInstance().query().equals(WorkflowState.FK().workflow().ID(), workflowToActivate.getId().toString()).asList()) {
						newStatesMap.put(state.getKeyword(), state);
					}

					//	Cache all actions from all states of new workflow as Map<KEYWORD.ACTION_KEYWORD, ACTION>
					Map<String, WorkflowStateAction> newStateActionsMap = new HashMap<String, WorkflowStateAction>();
					for (WorkflowStateAction stateAction : WorkflowStateAction.getDataSetInstance().query()
																   .addJoin(WorkflowStateAction.FK().workflowState(), JoinType.NORMAL)
																   .equals(WorkflowStateAction.FK().workflowState().workflow().ID(), workflowToActivate.getId().toString())
																   .asList()) {

						// Actions are keyed as "stateKeyword.actionKeyword", because record IDs
						// differ between versions. Example: action "approve" in state "review" is
						// stored under "review.approve".
						newStateActionsMap.put(stateAction.getWorkflowState().getKeyword() + "." + stateAction.getKeyword(), stateAction);
					}

					//	Cache all profiles from the new workflow
					Map<String, WorkflowUserProfile> newProfilesMap = new HashMap<String, WorkflowUserProfile>();
					for (WorkflowUserProfile profile : WorkflowUserProfile.getDataSetInstance().query()
																				  .addJoin(WorkflowUserProfile.FK().workflow(), JoinType.NORMAL)
																				  .equals(WorkflowUserProfile.FK().workflow().ID(), workflowToActivate.getId().toString())
																				  .asList()) {

						// Profiles are keyed by profile business ID, and those with a blank ID are
						// left out. Their logs therefore lose the profile during migration.
						if (StringUtils.isNotBlank(profile.getProfileBusinessId())) newProfilesMap.put(profile.getProfileBusinessId(), profile);
					}

					// This selects non-final instances of every version of this business class.
					// The OR filter below keeps those whose business version or version differs
					// from the activated one. Example: activating v3.2 picks instances on v3.1 and
					// v2.2, but not those already on v3.2.
					Query<WorkflowInstance> pendingWorkflowInstancesQuery =
						WorkflowInstance
							.getDataSetInstance()
								.query()
								.equals(WorkflowInstance.FK().workflow().BUSINESSCLASSID(), workflowToActivate.getBusinessClassId())
								.equals(WorkflowInstance.FK().workflowState().ISFINAL(),"false")
								.addJoin(WorkflowInstance.FK().workflowState(), JoinType.NORMAL)
								.addJoin(WorkflowInstance.FK().workflowStateAction(), JoinType.LEFT_OUTER_JOIN);
					//	Send only the workflow instances older than the current active workflow to be converted
					pendingWorkflowInstancesQuery.
						filterSet(ConditionOperator.OR).
							notEquals(WorkflowInstance.FK().workflow().BUSINESSVERSION(), workflowToActivate.getBusinessVersion().toString()).
							notEquals(WorkflowInstance.FK().workflow().VERSION(), workflowToActivate.getVersion().toString());

					long convertedInstances		= 0;
					long unconvertedInstances	= 0;

					Set<String> statesNotFound			= new HashSet<String>();
					Set<String> stateActionsNotFound	= new HashSet<String>();

					for (WorkflowInstance instance : pendingWorkflowInstancesQuery.asList()) {

						// Instances that do not allow a version upgrade are left on their version
						// and are counted neither as converted nor as unconverted.
						if (instance.isAllowVersionUpgrade()) {

							WorkflowState newWorkflowVersionState = newStatesMap.get(instance.getWorkflowState().getKeyword());
							WorkflowStateAction newWorkflowVersionStateAction = null;

							if (newWorkflowVersionState != null) {

								//	Find compatible state action also
								boolean convert = true;
								// An instance sitting on a state action converts only if that same
								// state/action keyword pair exists in the new version. Otherwise
								// the whole instance stays on its old version.
								if (instance.getWorkflowStateAction() != null) {
									String stateActionUID = instance.getWorkflowState().getKeyword() + "." + instance.getWorkflowStateAction().getKeyword();
									newWorkflowVersionStateAction = newStateActionsMap.get(stateActionUID);

									if (newWorkflowVersionStateAction == null) {
										stateActionsNotFound.add(stateActionUID);
										unconvertedInstances++;
										convert = false;
									}
								}

								if (convert) {
									instance.setWorkflow(workflowToActivate);
									instance.setWorkflowState(newWorkflowVersionState);
									// This may set a null state action. That is the case for
									// instances that were not on an action.
									instance.setWorkflowStateAction(newWorkflowVersionStateAction);

									//	Update the new instance value
									instance = WorkflowInstance.getDataSetInstance().update(instance);

									//	Migrate state action logs
									if (!migrateStateActionLog(instance, newStatesMap, newStateActionsMap, newProfilesMap)) {
										DIFLogger.getLogger().warn("                             Could not migrate the instance #" + instance.getId() + " state action execution logs!");
									}

									convertedInstances++;
								}

							} else {
								//	Even if the state is missing in the newly activated workflow, the activation process goes on;
								//	the instance is only reported as not converted.
								statesNotFound.add(instance.getWorkflowState().getKeyword());
								unconvertedInstances++;
							}
						}
					}

					if (!wasActive) DIFRepositoryFactory.getSession().getTransaction().commit();

					if (convertedInstances > 0) {
						DIFLogger.getLogger().info("[Workflow Manager]       - " + convertedInstances + " instance(s) of older versions converted");
					}

					if (unconvertedInstances > 0) {
						DIFLogger.getLogger().info("[Workflow Manager]       » " + unconvertedInstances + " instance(s) of older versions NOT converted (previous state missing) \n\n New States:" +
						CollectionUtils.setToCommaSeparatedString(newStatesMap.keySet()) + " \n\n States not found: " + CollectionUtils.setToCommaSeparatedString(statesNotFound));
					}

				}catch (Exception e) {
					e.printStackTrace();
					// The exception is printed and rethrown unchanged. The finally block still
					// resumes the suspended trigger.
					throw e;
				}finally {
					//	Leave things as they are now
					DIFModel.resumeTriggers(WorkflowInstance.class, DMLOperation.UPDATE);
				}

			}//	End migrating open instances
		}
	}

	/**
	 * Checks if there are changes allowed to a given version of the workflow.<br>
	 * <br>
	 * The conditions to allow finding changes rule's:
	 * <ol>
	 * <li>If the workflow can be modified even if it has instances created</li>
	 * <li>The instances count of the workflow version is zero</li>
	 * </ol>
	 *
	 * @param workflow						The workflow to check
	 * @return								True if the changes are allowed, false otherwise
	 * @throws DataSetException				For database access errors
	 * @throws WorkflowException			When the workflow does not have a persistent representation!
	 */
	public boolean canMakeChanges(IWorkflow workflow) throws DataSetException, WorkflowException {

		Workflow workflowRecord = getWorkflowPersistentRecord(workflow);

		if (workflowRecord == null) {
			WorkflowException exception = new WorkflowException("The given workflow does not have a persistent version in the database.\nThere was a problem with the initialization process!");
			exception.addToExceptionContext("Workflow", workflow);
			throw exception;
		}

		//	If workflows with instances can always be changed
		if (WorkflowConfiguration.getInstance().getAllowChangesToWorkflowWithInstances()) return true;

		//	Otherwise only change if there are not instances associated
		return WorkflowInstance.getDataSetInstance().query().equals(WorkflowInstance.FK().workflow().ID(), workflowRecord.getId().toString()).count() == 0;
	}

	/**
	 * Deletes a workflow instance and all it's history from the system.<br>
	 * <b>Use with care</b>!
	 *
	 * @param workflowInstanceToDelete				The instance to delete
	 */
	public void deleteWorkflowInstance(WorkflowInstance workflowInstanceToDelete) {

		// The work joins an enclosing transaction if there is one, and commits or rolls back only
		// when this call opened it.
		boolean wasActive = DIFRepositoryFactory.openTransaction();

		Session session = DIFRepositoryFactory.getSession();

		IDocumentRepositoryManager docRepository = DIFIoCRegistry.get(IDocumentRepositoryManager.class);

		try {

			//	Get ID's associated with the instance
			Long conversationID	 = workflowInstanceToDelete.getConversationId();
			// Both IDs are read before the instance is deleted, because the conversation and file
			// bundle are removed after it.
			Long fileBundleInstanceID = workflowInstanceToDelete.getFileBundleInstanceId();

			//	Remove all action history associated with this workflow instance
			session.
				createQuery("delete from " + WorkflowStateActionLog.class.getSimpleName() + " where " + WorkflowStateActionLog.FK().workflowInstance().ID() + " = " + workflowInstanceToDelete.getId()).
				executeUpdate();

			//	Remove all dynamic forms associated with this workflow instance
			session.
				createQuery("delete from " + WorkflowInstanceDynForm.class.getSimpleName() + " where " + WorkflowInstanceDynForm.FK().workflowInstance().ID() + " = " + workflowInstanceToDelete.getId()).
				executeUpdate();

			//	Remove all conversations messages
			if (conversationID != null) {
				session.
					createQuery("delete from " + ConversationMessage.class.getSimpleName() + " where " + ConversationMessage.FK().conversation().ID() + " = " + conversationID).
					executeUpdate();
			}

			//	Delete all files from FileBundle
			if (fileBundleInstanceID != null) {
				for (FileBundleInstanceFile fileBundleInstanceFile : FileBundleInstanceFile.getDataSetInstance().query().equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), fileBundleInstanceID.toString()).asList()) {
					if (fileBundleInstanceFile.getDocumentId() != null) {
						// The stored document is removed from the repository before its file
						// record, so the record is never gone while its document remains.
						docRepository.deleteDocument(fileBundleInstanceFile.getDocumentId());
					}

					FileBundleInstanceFile.getDataSetInstance().delete(fileBundleInstanceFile);
				}
			}

			//	Finally delete the workflow instance
			WorkflowInstance.getDataSetInstance().delete(workflowInstanceToDelete);

			//	Apply the changes so far
			session.flush();

			//	Remove the conversation
			if (conversationID != null) {
				session.
				createQuery("delete from " + Conversation.class.getSimpleName() + " where id =" + conversationID).
				executeUpdate();
			}

			//	Remove the filebundle
			if (fileBundleInstanceID != null) {
				session.
					createQuery("delete from " + FileBundleInstance.class.getSimpleName() + " where id =" + fileBundleInstanceID).
					executeUpdate();
			}

			if (!wasActive) session.getTransaction().commit();

		}catch (DataSetException | DocumentRepositoryException e) {
			if (!wasActive) session.getTransaction().rollback();

			// The rollback applies only to a transaction this call opened. The cause is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes a workflow version from the system.
	 * All the records of the version will be permanently deleted.
	 * <b>Use with care.</b>
	 *
	 * @param workflowToDelete
	 */
	public void deleteWorkflowVersion(Workflow workflowToDelete) {

		// Deletion runs from the most dependent rows to the workflow: action ACLs, actions, action
		// lists, state ACLs, states, subprocesses, profiles, custom forms, dynamic forms, then the
		// workflow record.
		boolean wasActive = DIFRepositoryFactory.openTransaction();

		Session session = DIFRepositoryFactory.getSession();

		try {

			//	Delete ACL rules for actions

			session.
				createQuery("delete from " + WorkflowStateActionAcl.class.getSimpleName() + " where " + WorkflowStateActionAcl.FK().workflowStateAction().ID() + " in (select id from " + WorkflowStateAction.class.getSimpleName() + " where " + WorkflowStateAction.FK().workflowState().workflow().ID() + "=" + workflowToDelete.getId() + ")").
				executeUpdate();

			//	Delete the actions

			session.
				createQuery("delete from " + WorkflowStateAction.class.getSimpleName() + " where " + WorkflowStateAction.FK().workflowState().ID() + " in (select id from " + WorkflowState.class.getSimpleName() + " where " + WorkflowState.FK().workflow().ID() + "=" + workflowToDelete.getId() + ")").
				executeUpdate();

			//	Delete the action lists

			session.
				createQuery("delete from " + WorkflowActionList.class.getSimpleName() + " where " + WorkflowActionList.FK().workflow().ID() + " = " + workflowToDelete.getId()).
				executeUpdate();

			//	Delete the ACLs for states

			session.createQuery("delete from " + WorkflowStateStageAcl.class.getSimpleName() + " where " + WorkflowStateStageAcl.FK().workflowState().ID() + " in (select id from " + WorkflowState.class.getSimpleName() + " where " + WorkflowState.FK().workflow().ID() + "=" + workflowToDelete.getId()	+ ")").
				executeUpdate();

			//	Delete the states

			session.
				createQuery("delete from " + WorkflowState.class.getSimpleName() + " where " + WorkflowState.FK().workflow().ID() + " = " + workflowToDelete.getId()).
				executeUpdate();

			//	Delete the subprocesses

			session.createQuery("delete from " + WorkflowSubProcess.class.getSimpleName() + " where " + WorkflowSubProcess.FK().workflow().ID() + " = " 	+ workflowToDelete.getId()).
				executeUpdate();

			//	Delete the profiles

			session.createQuery("delete from " + WorkflowUserProfile.class.getSimpleName() + " where " + WorkflowUserProfile.FK().workflow().ID()	+ " = " + workflowToDelete.getId()).
				executeUpdate();

			//	Delete the custom forms

			session.createQuery("delete from " + WorkflowCustomForm.class.getSimpleName() + " where " + WorkflowCustomForm.FK().workflow().ID() + " = "	+ workflowToDelete.getId()).
				executeUpdate();

			//	Delete the dynamic forms

			session.createQuery("delete from " + WorkflowDynamicForm.class.getSimpleName() + " where " + WorkflowDynamicForm.FK().workflow().ID()	+ " = " + workflowToDelete.getId()).
				executeUpdate();

			//	And finally delete the workflow

			Workflow.getDataSetInstance().delete(workflowToDelete);

			if (!wasActive) session.getTransaction().commit();

		}catch (DataSetException e) {
			if (!wasActive) session.getTransaction().rollback();

			throw new RuntimeException(e);
		}

	}

	/**
	 * Executes a given action.
	 *
	 * @param workflowAPIInstance				The workflow API instance to associate with the action execution
	 * @param workflowExecutionContext			The workflow execution context
	 * @param stateAction						The action to execute
	 * @param actionJustification				The optional "WYSIWYG" justification for the action execution (if the action requires)
	 * @param actionJustificationTranslation    The optional "WYSIWYG" justification translation for the action execution (if the action requires)
	 * @param params							The optional parameters to associate with the action for the execution
	 * @param endSubProcess						Optional flag in case we want to end a subprocess
	 * @param skipExecution						This flag can be used if we want only to handle automated triggered actions
	 *
	 * @return									The result of the action execution
	 *
	 * @throws Throwable
	 */
	public WorkflowActionResult executeAction(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, StateActionDefinition stateAction, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params, boolean endSubProcess, boolean skipExecution) throws Throwable {
		return executeAction(workflowAPIInstance, workflowExecutionContext, stateAction, actionJustification, actionJustificationTranslation, params, endSubProcess, skipExecution, false);
	}

	/**
	 * Executes a given action.
	 *
	 * @param workflowAPIInstance				The workflow API instance to associate with the action execution
	 * @param workflowExecutionContext			The workflow execution context
	 * @param stateAction						The action to execute
	 * @param actionJustification				The optional "WYSIWYG" justification for the action execution (if the action requires)
	 * @param actionJustificationTranslation    The optional "WYSIWYG" justification translation for the action execution (if the action requires)
	 * @param params							The optional parameters to associate with the action for the execution
	 * @param endSubProcess						Optional flag in case we want to end a subprocess
	 * @param skipExecution						This flag can be used if we want only to handle automated triggered actions
	 * @param skipACLValidation					This flag can be used to skip the validation of the user access to the action
	 *
	 * @return									The result of the action execution
	 *
	 * @throws Throwable
	 */
	public WorkflowActionResult executeAction(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, StateActionDefinition stateAction, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params, boolean endSubProcess, boolean skipExecution, boolean skipACLValidation) throws Throwable {

		boolean                          success           = true;
		Chronometer                      crono              = new Chronometer();

		//	A subprocess action that is not ending starts the subprocess
		if (stateAction.isSubProcess() && !endSubProcess) {
			// This returns before the justification, access and condition checks, so none of them
			// apply when a subprocess is entered. The result comes from moving the instance to the
			// subprocess's initial state.
			return initializeSubProcess(workflowAPIInstance, workflowExecutionContext, stateAction, params);
		}

		// A justification is required only when the action is flagged mustComment. A translation
		// is also required when mustCommentRequireTrans is set. Example: justification "ok" with a
		// blank translation fails only if the translation flag is set.
		boolean missingComment = stateAction.getStateActionRecord().isMustComment() &&
								(	StringUtils.isBlank(actionJustification) ||
									(	stateAction.getStateActionRecord().isMustCommentRequireTrans() &&
										StringUtils.isBlank(actionJustificationTranslation))
								);

		if (missingComment) {
			return new WorkflowActionResult(WorkflowActionResultState.FAILURE, WorkflowMessages.getMessage(WorkflowMessages.CANNOT_EXECUTE_ACTION_WITHOUT_JUSTIFICATION, workflowExecutionContext.getLanguage()));
		}


		//  Validate the access to the action unless the execution or the ACL validation is skipped
		if (!skipExecution && !skipACLValidation && !stateAction.hasAccess(workflowAPIInstance, workflowExecutionContext)) {
			// Missing access yields NOT_EXECUTED, not FAILURE. Chained callers below use that
			// state to keep looking for another action to run.
			return new WorkflowActionResult(WorkflowActionResultState.NOT_EXECUTED, WorkflowMessages.getMessage(WorkflowMessages.CANNOT_EXECUTE_ACTION_NO_ACCESS, workflowExecutionContext.getLanguage()));
		}

		if (!stateAction.isValidConditionRule(workflowAPIInstance, workflowExecutionContext)) {
			return new WorkflowActionResult(WorkflowActionResultState.NOT_EXECUTED, WorkflowMessages.getMessage(WorkflowMessages.CANNOT_EXECUTE_ACTION_CONDITION_FAILED, workflowExecutionContext.getLanguage()));
		}

		CaseInsensitiveHashMap<Object> mainContextParameters = new CaseInsensitiveHashMap<Object>();
		mainContextParameters.put(ActionContextParameters.WORK_FLOW_INSTANCE_BUSINESS_UID.name(), workflowAPIInstance.getWorkflowInstanceRecord().getBusinessId());
		mainContextParameters.put(ActionContextParameters.WORK_FLOW_DEFINITION.name(), workflowAPIInstance.getWorkflow());
		mainContextParameters.put(ActionContextParameters.EXECUTED_ACTION.name(), stateAction);
		mainContextParameters.put(ActionContextParameters.STATE.name(), workflowAPIInstance.getState());
		mainContextParameters.put(ActionContextParameters.STATE_NAME.name(), workflowAPIInstance.getState().getStateRecord().getName());
		mainContextParameters.put(ActionContextParameters.ACTION_JUSTIFICATION.name(), actionJustification);
		mainContextParameters.put(ActionContextParameters.ACTION_JUSTIFICATION_TRANSLATION.name(), actionJustificationTranslation);

		CaseInsensitiveHashMap<Object> instanceContextParams = workflowAPIInstance.getWorkflow().getWorkflowImplementation().getContextParameters(workflowAPIInstance);

		if (instanceContextParams != null && !instanceContextParams.isEmpty()) {
			mainContextParameters.putAll(instanceContextParams);
		}

		DIFLogger.getLogger().debug("»»» " + (skipExecution ? "Skip" : "Executing") + " workflow action " + stateAction.getStateDefinition().getStateRecord().getKeyword() + ":" + stateAction.getStateActionRecord().getName());

		ActionTypeACLForContext actionType = stateAction.getActionTypeACLForContext(workflowAPIInstance, workflowExecutionContext);

		// Only an Execute dominant type makes the list executable straight away. LogActionOnly and
		// ExecuteOnlyWhenAllUsersOfProfileExecutedAction first log the execution per profile
		// below.
		boolean canExecuteActionList = actionType.getDominantActionType() == ActionType.Execute;
		if (skipExecution) canExecuteActionList = true;

		if (!skipExecution) {

			// Skipping ACL validation makes the list executable and writes one log record with no
			// profile and no user business ID, because no profile was resolved.
			if (skipACLValidation) {

				canExecuteActionList = true;

				//	Add action execution to WorkflowStateActionLog even if there are no WorkflowUserProfiles for the action.

				WorkflowStateActionLog actionLog = new WorkflowStateActionLog();
				actionLog.setWorkflowInstance(workflowAPIInstance.getWorkflowInstanceRecord());
				actionLog.setWorkflowStateAction(stateAction.getStateActionRecord());
				actionLog.setActionDate(new Timestamp(new Date().getTime()));
				actionLog.setUserId(workflowExecutionContext.getUserID());

				WorkflowStateActionLog.getDataSetInstance().insert(actionLog);

			} else if (!canExecuteActionList &&
					(actionType.getDominantActionType() == ActionType.LogActionOnly ||
					actionType.getDominantActionType() == ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction)) {

				Iterator<ProfileDefinition> profilesIterator = actionType.getProfilesToValidate().listIterator();

				while(profilesIterator.hasNext()) {

					ProfileDefinition currentProfile = profilesIterator.next();

					AbstractProfileDefinition profileImplementation =
							workflowAPIInstance.getWorkflow().getWorkflowImplementation().getProfileDefinitions().
							get(currentProfile.getProfileRecord().getProfileBusinessId());

					// The profile implementation is looked up by the profile business ID. The
					// business ID it returns is stored on the log so that executions of the same
					// profile can later be told apart per user.
					String businessID = profileImplementation == null ? null : profileImplementation.getBusinessID(workflowAPIInstance, workflowExecutionContext, currentProfile);

					DIFLogger.getLogger().debug("        - Logging action execution");

					WorkflowStateActionLog actionLog = new WorkflowStateActionLog();
					actionLog.setWorkflowInstance(workflowAPIInstance.getWorkflowInstanceRecord());
					actionLog.setWorkflowStateAction(stateAction.getStateActionRecord());
					actionLog.setWorkflowUserProfile(currentProfile.getProfileRecord());
					actionLog.setActionDate(new Timestamp(new Date().getTime()));
					actionLog.setUserId(workflowExecutionContext.getUserID());
					actionLog.setUserBusinessId(businessID);

					// The log for the current user is inserted before the all-users check below,
					// so this execution already counts toward the profile being complete.
					WorkflowStateActionLog.getDataSetInstance().insert(actionLog);

					if (actionType.getDominantActionType() == ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction) {

						DIFLogger.getLogger().debug("        - Validating if all instances of profile have executed this action");

						// The list becomes executable once any validated profile reports that all
						// its instances have executed the action. The value then stays true for
						// the remaining profiles.
						canExecuteActionList = canExecuteActionList ||
								workflowAPIInstance.haveAllProfileInstancesExecutedAction(stateAction, workflowExecutionContext);
					}

				}

			}

		}

		//	Record the current action context information
		StateDefinition previousState	= workflowAPIInstance.getState();
		StateActionDefinition previousStateAction	= workflowAPIInstance.getStateAction();

		boolean wasAskedToClearStateAction = false;
		boolean wasLinkAction = false;

		boolean preventFlow = false;

		CaseInsensitiveHashMap<Object> generatedContext = new CaseInsensitiveHashMap<Object>();

		// This is true when the instance sits in a non-success final state of the subprocess that
		// this action belongs to. It is recomputed further down against the state action current
		// after execution.
		boolean lastSubProcessEndedWithErrorState = 	previousState.getStateRecord().isIsFinal() &&
				!previousState.getStateRecord().isIsFinalSuccess() &&
				previousState.getStateRecord().getWorkflowSubProcess() != null &&
				previousState.getStateRecord().getWorkflowSubProcess().getId().equals(stateAction.getStateActionRecord().getWorkflowSubProcessId());

		// The step list runs unless the previous state is a non-success final state of this
		// action's own subprocess and the action defines on-error follow-ups. In that case the
		// steps are skipped, and the action is neither marked as running nor removed from the
		// running list.
		if (!lastSubProcessEndedWithErrorState || !stateAction.hasOnErrorActions()) {

			// Mark the action as running

			workflowAPIInstance.declareStateActionAsRunning(stateAction);

			// Go through the set of actions defined for this state action and execute
			// each one

			for (ActionListItemDefinition actionItem : stateAction.getActionItems()) {

				WorkflowActionListItem actionRecord = actionItem.getActionListItemRecord();

				IWorkflowAction actionExecutor = DIFIoCRegistry.getRegistry().getImplementation(IWorkflowAction.class, actionRecord.getActionType());

				if (actionExecutor.isPreventFlow()) preventFlow = true;

				// With skipExecution only flow steps run; every other step is skipped before the
				// executable check, so the caller can replay just the flow part of an action.
				if (!actionExecutor.isFlow() && skipExecution) {
					DIFLogger.getLogger().debug("     - Skiping step #" + actionRecord.getExecutionOrder() + " (" + actionRecord.getActionType() + ")");
					continue;
				}

				// A step runs when the whole list is executable, or when the step itself asks to
				// run for each profile instance. That second case lets such steps run on every
				// user's execution even while the list is still waiting for the other users of the
				// profile.
				if (canExecuteActionList || 	(actionExecutor != null																   &&
						IWorkflowAction.class.isAssignableFrom(actionExecutor.getClass())							   &&
						actionExecutor.executeForEachProfileInstanceWhenAllAreRequiredToAdvance())) {

					CaseInsensitiveHashMap<Object> parameters = new CaseInsensitiveHashMap<Object>();

					// Parameter precedence from lowest to highest: main context, context generated
					// by earlier successful steps, the step's configured parameters, then the
					// caller's params. Example: if the step sets "to" and the caller also passes
					// "to", the caller's value wins.
					parameters.putAll(mainContextParameters);

					if(generatedContext != null && !generatedContext.isEmpty()) {
						parameters.putAll(generatedContext);
					}

					if(actionItem.getParameters()!= null && !actionItem.getParameters().isEmpty()) {
						parameters.putAll(actionItem.getParameters());
					}

					if(params!= null && !params.isEmpty()) {
						parameters.putAll(params);
					}

					WorkflowActionResult result;
					try {
						// These flags accumulate over all steps that are reached. A
						// clear-executed-state step anywhere in the list stops the instance from
						// being pinned to this action afterwards.
						wasAskedToClearStateAction = wasAskedToClearStateAction || actionItem.getActionListItemRecord().getActionType().equals(WorkflowActionClearExecutedStateAction.getID());
						wasLinkAction = wasLinkAction || actionItem.getActionListItemRecord().getActionType().equals(WorkflowActionLinkStateAction.ID);

						CaseInsensitiveHashMap<Object> actionParameters = workflowAPIInstance.getWorkflow().getWorkflowImplementation().parseParametersForActionExecution(workflowAPIInstance, stateAction, actionItem, parameters);

						DIFLogger.getLogger().debug("     - Executing action " + stateAction.getStateActionRecord().getKeyword() + " | step #" + actionRecord.getExecutionOrder() + " (" + actionRecord.getActionType() + ")");

						result = actionExecutor.execute(workflowAPIInstance, actionItem, workflowExecutionContext, actionParameters);
						// A step may change the instance state, so STATE and STATE_NAME are
						// refreshed after every step for the steps that follow.
						mainContextParameters.put(ActionContextParameters.STATE.name(), workflowAPIInstance.getState());
						mainContextParameters.put(ActionContextParameters.STATE_NAME.name(), workflowAPIInstance.getState().getStateRecord().getName());
					}catch (Exception exception) {
						exception.printStackTrace();
						result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, exception);
					}

					if (result.isSuccess() || result.isWarning()) {

						generatedContext.putAll(result.getGeneratedContext());

						if (StringUtils.isNotBlank(result.getMessage()) && workflowExecutionContext.getContext() != null) {

							Map<String, String> messages = getMessages(workflowExecutionContext.getContext().getLanguage());

							workflowExecutionContext.getContext().addResultMessage(result.isSuccess() ? "info" : "warn", messages.get("aviso"), result.getMessage(), true, true);
						}

					} else {

						//  The action execution list should fail on error
						if (!actionRecord.isFailActionListOnError()) {

							//  If the fail on error is not configured it will just ignore the failing list items.
							continue;

						}

						DIFLogger.getLogger().debug("     - Execution error: Failing...");

						if (workflowExecutionContext.getContext() != null) {
							Map<String, String> messages = getMessages(workflowExecutionContext.getContext().getLanguage());

							StringBuilder b = new StringBuilder();

							String title = messages.get("workflowActionExecutionError");

							//	If there's a message just use it as it's not really an error more
							//	a warning to be shown to the user

							if (StringUtils.isNotBlank(result.getMessage()) && workflowExecutionContext.getContext() != null	) {
								b.append("<p>" + result.getMessage() + "</p>\n");

								//	Use the action name as the title
								title = MessageUtils.getTranslation(workflowExecutionContext.getLanguage(), stateAction.getStateActionRecord().getName(), stateAction.getStateActionRecord().getNameTranslation());
							}else {
								b.append("<p>" + messages.get("workflowActionExecutionErrorDesc") + "</p>");
								b.append("<br/><ul>");
								b.append("<li><b>" + messages.get("actionName") + ":</b> " + stateAction.getStateActionRecord().getName() + "</li>");
								b.append("<li><b>" + messages.get("actionStep") + ":</b> " + actionExecutor.getName() + " (" + actionExecutor.getClass().getSimpleName() + ")</li>");
							}

							if (result.getException() != null) {
								b.append("<li><b>" + messages.get("exceptionMessage") + ":</b> " + result.getException().getMessage() + "</li>");
							}

							b.append("</ul>");

							workflowExecutionContext.getContext().addResultMessage("warn", title, b.toString(), true, true);
						}

						// The break leaves later steps unrun. With success false, no action log is
						// written below and no automatic follow-up actions are chained.
						success = false;

						break;

					}

				} //	End of steps block

			}

			workflowAPIInstance.deleteStateActionFromRunningList(stateAction);
		}
		//	Log action log record if needed
		if (canExecuteActionList)
		{
			if (success)
			{
				// For the Execute type, one log record is written per profile to validate, or a
				// single record with no profile when there are none. The other types were already
				// logged before the steps ran.
				if (actionType.getDominantActionType() == ActionType.Execute){

					Iterator<ProfileDefinition> profilesIterator = actionType.getProfilesToValidate().listIterator();
					if(profilesIterator.hasNext()){
						while(profilesIterator.hasNext()){
							ProfileDefinition currentProfile = profilesIterator.next();

							String businessID = null;

							AbstractProfileDefinition profileImplementation =
								workflowAPIInstance.getWorkflow().getWorkflowImplementation().getProfileDefinitions()
									.get(currentProfile.getProfileRecord().getProfileBusinessId());

							if (profileImplementation != null) {
								businessID = profileImplementation.getBusinessID(workflowAPIInstance, workflowExecutionContext, currentProfile);
							}

							DIFLogger.getLogger().debug("        - Logging action execution");

							WorkflowStateActionLog actionLog = new WorkflowStateActionLog();
							actionLog.setWorkflowInstance(workflowAPIInstance.getWorkflowInstanceRecord());
							actionLog.setWorkflowStateAction(stateAction.getStateActionRecord());
							actionLog.setWorkflowUserProfile(currentProfile.getProfileRecord());
							actionLog.setActionDate(new Timestamp(new Date().getTime()));
							actionLog.setUserId(workflowExecutionContext.getUserID());
							actionLog.setUserBusinessId(businessID);

							WorkflowStateActionLog.getDataSetInstance().insert(actionLog);
						}
					}else{

						DIFLogger.getLogger().debug("        - Logging action execution");

						WorkflowStateActionLog actionLog = new WorkflowStateActionLog();
						actionLog.setWorkflowInstance(workflowAPIInstance.getWorkflowInstanceRecord());
						actionLog.setWorkflowStateAction(stateAction.getStateActionRecord());
						actionLog.setWorkflowUserProfile(null);
						actionLog.setActionDate(new Timestamp(new Date().getTime()));
						actionLog.setUserId(workflowExecutionContext.getUserID());
						actionLog.setUserBusinessId(null);

						actionLog = WorkflowStateActionLog.getDataSetInstance().insert(actionLog);

						DIFLogger.getLogger().debug("     - Executed action: " + stateAction.getStateActionRecord().getKeyword());

					}
				}

				if (stateAction.getStateActionRecord().isAutoMessageGeneration()) {

					// The generated message is a warning when a justification was given and plain
					// information otherwise.
					MessageType messageType = StringUtils.isNotBlank(actionJustification) ? MessageType.WARN : MessageType.INFO;
					String message = WorkflowMessages.buildMessage(WorkflowMessages.ACTION_EXECUTED, CollectionUtils.toMap(WorkflowMessages.STATE_ACTION, stateAction.getStateActionRecord().getName()));
					String messageTranslation = StringUtils.isBlank(stateAction.getStateActionRecord().getNameTranslation()) ? null : WorkflowMessages.buildMessage(WorkflowMessages.ACTION_EXECUTED, CollectionUtils.toMap(WorkflowMessages.STATE_ACTION, stateAction.getStateActionRecord().getNameTranslation()));

					//	If it's a private message create that type of message with the associated ACL rule
					if (stateAction.getStateActionRecord().isIsGeneratePrivateMessage()) {

						workflowAPIInstance.addPrivateMessageWithDocument(messageType, message, messageTranslation, actionJustification, actionJustificationTranslation, workflowExecutionContext, null, stateAction.getStateActionRecord().getPrivateMessageAcl());

					}else {
						//	If it's a normal message use the default implementation
						workflowAPIInstance.addMessageWithDocument(messageType, message, messageTranslation, actionJustification, actionJustificationTranslation, workflowExecutionContext, null);
					}
				}

			}

			if (success){
				// After a successful run, the instance is pinned to this state and action only if
				// no clear step ran and either a link step ran or the state keyword is unchanged.
				// It is also pinned only when this action has follow-up actions, so those
				// follow-ups become the available ones.
				if (!wasAskedToClearStateAction && (wasLinkAction || previousState.getStateRecord().getKeyword().equals(workflowAPIInstance.getState().getStateRecord().getKeyword()))){
					if (!stateAction.getStateDefinition().getActionsForAction(stateAction).isEmpty()){
						workflowAPIInstance.getWorkflowInstanceRecord().setWorkflowState(stateAction.getStateDefinition().getStateRecord());
						workflowAPIInstance.getWorkflowInstanceRecord().setWorkflowStateAction(stateAction.getStateActionRecord());

						WorkflowInstance.getDataSetInstance().update(workflowAPIInstance.getWorkflowInstanceRecord());
					}
				}
			}

			// The instance is reloaded so the flow checks below see the state written by the
			// steps.
			workflowAPIInstance.reload();
		}

		DIFLogger.getLogger().debug("     - Executed in " + crono.getTimePassedAsFormattedString());

		// Preventing steps end the call here, so no automatic follow-up actions and no subprocess
		// return are processed.
		if (preventFlow) {
			return new WorkflowActionResult(success ? WorkflowActionResultState.SUCCESS : WorkflowActionResultState.FAILURE);
		}

		//	Flow change happens
		boolean hasChanged =  !previousState.getStateRecord().getKeyword().equals(workflowAPIInstance.getState().getStateRecord().getKeyword());

		// Check if the state action has changed to handle changes inside the same state (subprocesses)
		if (!hasChanged){

			// If the state keyword is unchanged, a change of the current state action still counts
			// as a flow change. This covers moves inside the same state, such as subprocesses.
			// Going from no action to some action, or the reverse, is a change too.
			if (previousStateAction == null) hasChanged = workflowAPIInstance.getStateAction() != null;
			else hasChanged = workflowAPIInstance.getStateAction() == null ||
							  !previousStateAction.getStateActionRecord().getKeyword().equals(workflowAPIInstance.getStateAction().getStateActionRecord().getKeyword());
		}

		if (success && hasChanged) {

			Map<String, StateActionDefinition> nextActions;

			if (workflowAPIInstance.getStateAction() != null) {
				nextActions = workflowAPIInstance.getState().getActionsForAction(workflowAPIInstance.getStateAction());
			}else {
				nextActions = workflowAPIInstance.getState().getDirectActions();
			}

			lastSubProcessEndedWithErrorState = hasLastSubProcessEndedWithErrorState(workflowAPIInstance, previousState);

			// On-error follow-ups are looked for only when the current state action is a
			// subprocess. Only then can a failed subprocess end route to them.
			boolean hasOnErrorActions = false;

			//	Search for errors handling before main processing
			if (workflowAPIInstance.getStateAction() != null && workflowAPIInstance.getStateAction().isSubProcess()) {
				for (StateActionDefinition nextAction : nextActions.values()) {
					if (nextAction.isExecuteOnError()) {
						hasOnErrorActions = true;
						break;
					}
				}
			}

			// Only the first subprocess follow-up is started, and the loop stops there. When a
			// failed subprocess end has on-error handlers, subprocess follow-ups are passed over
			// in favour of those handlers.
			for (StateActionDefinition nextAction : nextActions.values()) {

				//	First handle subprocesses
				if (nextAction.isSubProcess() && ((!lastSubProcessEndedWithErrorState) || (!hasOnErrorActions))) {
					WorkflowActionResult innerResult = nextAction.execute(workflowAPIInstance, workflowExecutionContext, null, null, params);
					success = success && innerResult.isSuccess();
					break;
				}

				//	After all sub-processes are handled, check for the auto flow action with execution
				if (!nextAction.isAutoExecute() && !nextAction.isExecuteOnError()) continue;

				// Default rule: run untriggered auto actions only. After a failed subprocess end
				// with on-error handlers, run only on-error actions. When the current action is
				// itself auto-executed, any auto or on-error follow-up runs.
				boolean execute = !nextAction.isTriggered() && !nextAction.isExecuteOnError();

				if (lastSubProcessEndedWithErrorState && hasOnErrorActions) {
					execute = nextAction.isExecuteOnError();
				}

				if (workflowAPIInstance.getStateAction() != null && workflowAPIInstance.getStateAction().isAutoExecute() && (nextAction.isAutoExecute() || nextAction.isExecuteOnError())) {
					execute = true;
				}

				if (!execute) continue;

				//	Follow up automated actions that are email actions receive the justification
				String followUpJustification = null;
				String followUpJustificationTranslation = null;

				// The justification is passed on only to an auto-executed follow-up whose first
				// step is "sendEmail", so that the email can carry it. All other follow-ups get
				// none.
				if (	StringUtils.isNotBlank(actionJustification) &&
						nextAction.isAutoExecute() &&
						nextAction.getActionItems().size() >= 1 &&
						WorkflowActionSendEmail.ID.equals(nextAction.getActionItems().get(0).getActionListItemRecord().getActionType())) {

					followUpJustification = actionJustification;
					followUpJustificationTranslation = actionJustificationTranslation;
				}

				WorkflowActionResult innerResult = nextAction.execute(workflowAPIInstance, workflowExecutionContext, followUpJustification, followUpJustificationTranslation, null);

				// The first follow-up that actually runs ends the chain. Ones answering
				// NOT_EXECUTED, for example on a failed condition or access check, let the next
				// candidate be tried.
				if (!innerResult.isNotExecuted()) {
					success = success && innerResult.isSuccess();
					break;
				}
			}

			//	Verify if we are ending a subprocess and we have a
			//	final state different without auto actions
			if (endSubProcess && workflowAPIInstance.getStateAction() != null && workflowAPIInstance.getState().getStateRecord().isIsFinal() &&
					workflowAPIInstance.getCurrentActionContextState() != workflowAPIInstance.getState()) {

				// When a subprocess ends in a final state and no auto action moved it, the
				// instance returns to the state that owns the calling subprocess action. Its state
				// action is kept.
				StateDefinition processCallerState = workflowAPIInstance.getStateAction().getStateDefinition();

				//	Change to caller state and then reload the workflow
				//	with the new state data
				workflowAPIInstance.getWorkflowInstanceRecord().setWorkflowState(processCallerState.getStateRecord());

				WorkflowInstance.getDataSetInstance().update(workflowAPIInstance.getWorkflowInstanceRecord());

				workflowAPIInstance.reload();

			}

		}

		return new WorkflowActionResult(success ? WorkflowActionResultState.SUCCESS : WorkflowActionResultState.FAILURE);
	}

	/**
	 * Gets the executed actions.
	 *
	 * @param workflowInstanceID the workflow instance ID
	 *
	 * @return the executed actions, grouped by state action
	 *
	 * @throws DataSetException
	 */
	public Multimap<WorkflowStateAction, WorkflowStateActionLog> getExecutedActions(Long workflowInstanceID) throws DataSetException {
		Query<WorkflowStateActionLog> query = WorkflowStateActionLog.getDataSetInstance().query().
				equals(WorkflowStateActionLog.FK().workflowInstance().ID(), workflowInstanceID.toString()).
				addJoin(WorkflowStateActionLog.FK().workflowStateAction(), JoinType.NORMAL).
				addJoin(WorkflowStateActionLog.FK().workflowStateAction().workflowState(), JoinType.NORMAL);

		Multimap<WorkflowStateAction, WorkflowStateActionLog> result = ArrayListMultimap.create();
		// Logs are grouped by state action, keeping their query order. Repeated executions all
		// stay listed.
		query.asList().forEach(log -> result.put(log.getWorkflowStateAction(), log));
		return result;
	}

	/**
	 * Gets the workflow by the given business ID.
	 *
	 * @param businessID the business ID
	 *
	 * @return the workflow
	 */
	public IWorkflow getWorkflow(String businessID) {
		return workflowByBusinessID.get(businessID);
	}

	/**
	 * Gets the workflow by the given class.
	 *
	 * @param workflowClass the workflow class
	 *
	 * @return the workflow
	 */
	public IWorkflow getWorkflow(Class<? extends IWorkflow> workflowClass) {
		return workflowByBusinessID.get(getWorkflowID(workflowClass));
	}

	/**
	 * Returns the definition for a given workflow version.
	 *
	 * @param workflowId								The workflow version ID to get the definition
	 * @param refreshCache								If the cache should be updated with the instance for future use
	 *
	 * @return											The workflow definition for the given version
	 *
	 * @throws DataSetException							For database access errors
	 * @throws ConfigurationException                   For configuration errors
	 */
	public WorkflowDefinition getWorkflowDefinition(Long workflowId, boolean refreshCache) throws DataSetException, WorkflowException, ConfigurationException {

		WorkflowDefinition workflowDefinition = null;

		if (workflowId != null) {

			Workflow workflowRecord = workflowById.get(workflowId);

			// Workflow records are cached per ID and reloaded only when missing or when a refresh
			// is requested. An ID with no record resolves to a null definition.
			if (workflowRecord == null || refreshCache) {
				workflowRecord = Workflow.getInstance(workflowId);
				workflowById.put(workflowId, workflowRecord);
			}

			if (workflowRecord != null) {
				workflowDefinition = getWorkflowDefinition(workflowRecord.getBusinessClassId(), workflowRecord.getBusinessVersion(), workflowRecord.getVersion(), refreshCache);
			}
		}

		return workflowDefinition;

	}

	/**
	 * Returns the definition of the workflow of the given businessID and version.
	 *
	 * @param businessId			The business ID of the workflow
	 * @param businessVersion		The business version
	 * @param version				The version
	 * @param refreshCache			Flag to indicate if we want to refresh the workflow definition cache
	 *
	 * @return						The workflow definition
	 *
	 * @throws DataSetException			For database access errors
	 * @throws WorkflowException 		For workflow configuration errors
	 * @throws ConfigurationException   For configuration errors
	 */
	public WorkflowDefinition getWorkflowDefinition(String businessId, Long businessVersion, Long version, boolean refreshCache) throws DataSetException, WorkflowException, ConfigurationException {
		WorkflowDefinition workflowDefinition = null;

		// Both version numbers are required; a null one throws instead of returning null.
		if (businessVersion != null && version != null) {

			// 	Check on the cache of workflow definitions
			//	First read from cache

			String workflowCacheID = businessId + "|v" + businessVersion + "." + version;

			if (!refreshCache) {
				workflowDefinition = workflowDefinitionCache.get(workflowCacheID);
			}

			if (workflowDefinition == null) {
				// Get the implementing workflow
				IWorkflow workflow = getWorkflow(businessId);

				// A definition is only built when an implementation for the business ID is
				// registered, even if matching database records exist.
				if (workflow == null) {
					throw new WorkflowDoesNotExistException(businessId);
				}

				Chronometer crono = new Chronometer();

				boolean wasActive = DIFRepositoryFactory.openTransaction();

				// The states, their ACLs, actions, action ACLs, lists, list items and targets are
				// all joined, so the definition is built from one loaded graph.
				Workflow workflowRecord = Workflow.getDataSetInstance().
					query().equals("businessClassId", businessId).
					equals("businessVersion", businessVersion.toString()).
					equals("version", version.toString()).
					addJoin(Workflow.FK().workflowStates(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateStageAcls(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions().workflowActionStageAcls(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions().workflowStateActionAcls(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions().workflowActionList(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions().workflowActionList().workflowActionListItems(), JoinType.LEFT_OUTER_JOIN).
					addJoin(Workflow.FK().workflowStates().workflowStateActions().workflowActionList().workflowActionListItems().workflowAliTargets(), JoinType.LEFT_OUTER_JOIN).
					singleValue();

				if (workflowRecord != null) {
					// Create the workflow definition for the provided implementation
					workflowDefinition = new WorkflowDefinition(workflowRecord);
				}

				if (!wasActive) DIFRepositoryFactory.getSession().getTransaction().commit();

				DIFLogger.getLogger().debug("   > Loaded workflow definition [" + businessId + " v" + businessVersion + "." + version + "] from Database in " + crono.getTimePassedAsFormattedString());

				// Only found definitions are cached, so a missing version is looked up again on
				// the next call.
				if(workflowDefinition!=null) {
					workflowDefinitionCache.put(workflowCacheID, workflowDefinition);
				}
			}

			if (workflowDefinition == null) {
				throw new WorkflowDoesNotExistException(businessId, businessVersion, version);
			}

			return workflowDefinition;

		} else {
			throw new WorkflowException("Workflow version cannot be null");
		}
	}

	/**
	 * Returns the latest definition of a workflow by businessID.
	 *
	 * @param businessId 	ID of the workflow
	 * @return WorkflowDefinition
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws ConfigurationException
	 *
	 */
	public 	WorkflowDefinition getWorkflowDefinition(String businessId) throws DataSetException, WorkflowException, ConfigurationException {
		return getWorkflowDefinition(businessId, false);
	}

	/**
	 * Returns the definition of a workflow by business ID
	 *
	 * @param businessId		The business ID of the workflow
	 * @param refreshCache		Flag to indicate if we want to refresh the workflow definition cache
	 *
	 * @return					The workflow definition
	 *
	 * @throws DataSetException		For database access errors
	 * @throws WorkflowException 	For workflow configuration errors
	 * @throws ConfigurationException   For configuration errors
	 */
	private WorkflowDefinition getWorkflowDefinition(String businessId, boolean refreshCache) throws DataSetException, WorkflowException, ConfigurationException {
		// Only active versions are considered. With no registered implementation or no active
		// version this returns null instead of throwing.
		Workflow workflowRecord = getWorkflowRecordHighestVersion(getWorkflow(businessId), true);

		if (workflowRecord == null) return null;

		return getWorkflowDefinition(businessId, workflowRecord.getBusinessVersion(), workflowRecord.getVersion(), refreshCache);
	}

	public WorkflowDefinition getWorkflowDefinitionActiveVersion(Long workflowId) throws DataSetException, WorkflowException, ConfigurationException {

		WorkflowDefinition workflowDefinition = null;

		if (workflowId != null) {

			Workflow workflowRecord = Workflow.getInstance(workflowId);

			if (workflowRecord != null) {
				// This returns the active definition of the record's business class, whatever
				// version the given ID refers to.
				workflowDefinition = getWorkflow(workflowRecord.getBusinessClassId()).getActiveDefinition();
			}
		}

		return workflowDefinition;
	}

	/**
	 * Returns the defintion of a workflow by business ID without regarding the cache
	 *
	 * @param businessId		The business ID of the workflow
	 *
	 * @throws DataSetException		For database access errors
	 * @throws WorkflowException 	For workflow configuration errors
	 * @throws ConfigurationException   For configuration errors
	 */
	public WorkflowDefinition getWorkflowDefinitionRefreshCache(String businessId) throws DataSetException, WorkflowException, ConfigurationException {
		return getWorkflowDefinition(businessId, true);
	}

	/**
	 * Gets a {@link WorkflowDefinition} for the same upgrade of a workflow instance.
	 *
	 * @param workflowInstance					The {@link WorkflowInstance} to get the same version of the definition
	 *
	 * @return									The associated {@link WorkflowDefinition}
	 *
	 * @throws DataSetException					For database access errors
	 * @throws WorkflowException				For workflow validation data errors
	 * @throws ConfigurationException           For configuration errors
	 */
	public WorkflowDefinition getWorkflowForInstance(WorkflowInstance workflowInstance) throws DataSetException, WorkflowException, ConfigurationException {
		Workflow workflowRecord = workflowInstance.getWorkflow();

		// Get the implementing workflow
		IWorkflow workflow = getWorkflow(workflowRecord.getBusinessClassId());

		if (workflow == null) {
			throw new WorkflowDoesNotExistException(workflowRecord.getBusinessClassId());
		}

		// This resolves the definition of the version the instance is on, which may differ from
		// the active one.
		return workflow.getDefinition(workflowRecord.getBusinessVersion(), workflowRecord.getVersion());
	}

	/**
	 * Gets the workflow instance.
	 *
	 * @param workflowInstanceID the workflow instance ID
	 *
	 * @return WorkflowAPIInstance
	 *
	 * @throws WorkflowException 	For workflow configuration errors
	 * @throws DataSetException		For database access errors
	 * @throws ConfigurationException   For configuration errors
	 */
	public WorkflowAPIInstance getWorkflowInstance(Long workflowInstanceID) throws WorkflowException, DataSetException, ConfigurationException {
		try {
			// An invalid instance yields null instead of an exception.
			return new WorkflowAPIInstance(workflowInstanceID);
		}catch (WorkflowInvalidException e) {
			return null;
		}
	}

	/**
	 * Gets the workflow instance.
	 *
	 * @param workflowInstanceID the workflow instance ID
	 * @param context the context
	 *
	 * @return the workflow instance
	 *
	 * @throws WorkflowException
	 * @throws DataSetException
	 * @throws ConfigurationException
	 */
	public WorkflowAPIInstance getWorkflowInstance(Long workflowInstanceID, IDIFContext context) throws WorkflowException, DataSetException, ConfigurationException {

		// With no ID given, the "workflowinstanceid" request parameter is used unless it is the
		// literal "undefined". A non-numeric value makes parseLong throw NumberFormatException.
		if(workflowInstanceID == null && context.getRequest().getParameters().containsKey("workflowinstanceid") && context.getRequest().getParameter("workflowinstanceid") != null && !context.getRequest().getParameter("workflowinstanceid").equals("undefined")){
			workflowInstanceID = Long.parseLong(context.getRequest().getParameter("workflowinstanceid").toString());
		}

		if (context == null && workflowInstanceID == null) return null;

		if (context == null && workflowInstanceID != null) return getWorkflowInstance(workflowInstanceID);

		if (workflowInstanceID != null) {

			WorkflowAPIInstance instanceInRequest = null;

			// The main request's cache is checked first. The current request's cache is checked
			// only when there is no main request, so subrequests share the main request's
			// instance.
			if (context.getMainRequest() != null) {
				instanceInRequest = (WorkflowAPIInstance)context.getMainRequest().getAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstanceID);
			}

			if (instanceInRequest == null && context.getMainRequest() == null) {
				instanceInRequest = (WorkflowAPIInstance)context.getRequest().getAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstanceID);
			}

			if (instanceInRequest == null) {

				try {

					instanceInRequest = new WorkflowAPIInstance(workflowInstanceID);

					// The new instance is cached in the main request when one exists, otherwise in
					// the current request.
					CommonUtils.nvl(context.getMainRequest(), context.getRequest()).addAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstanceID, instanceInRequest);
				}catch (WorkflowInvalidException e) {
					return null;
				}
			}

			return instanceInRequest;
		}

		return null;
	}

	/**
	 * Gets the workflow instance.
	 *
	 * @param workflowID the workflow ID
	 * @param instanceBusinessID the instance business ID
	 *
	 * @return the workflow instance
	 *
	 * @throws WorkflowException
	 * @throws DataSetException
	 * @throws ConfigurationException
	 */
	public WorkflowAPIInstance getWorkflowInstance(String workflowID, String instanceBusinessID) throws WorkflowException, DataSetException, ConfigurationException {
		WorkflowInstance existingInstance = WorkflowInstance.getDataSetInstance()
				.query()
				.equals(WorkflowInstance.FK().workflow().BUSINESSCLASSID(), workflowID)
				.equals("businessId", instanceBusinessID)
				.singleValue();

		// Instances are identified by business class and instance business ID together.
		return existingInstance == null ? null : new WorkflowAPIInstance(existingInstance.getId());
	}

	/**
	 * Returns a workflow instance based on the provided conversation ID.
	 *
	 * @param conversationID the conversation ID
	 *
	 * @return WorkflowAPIInstance
	 *
	 * @throws WorkflowException 	For workflow configuration errors
	 * @throws DataSetException		For database access errors
	 * @throws ConfigurationException   For configuration errors
	 */
	public WorkflowAPIInstance getWorkflowInstanceByConversationID(Long conversationID) throws WorkflowException, DataSetException, ConfigurationException {
		WorkflowInstance workflowInstance = null;
		if (conversationID != null) {
			workflowInstance = WorkflowInstance
					.getDataSetInstance()
					.query()
					.equals(WorkflowInstance.FK().conversation().ID(), conversationID.toString())
					.singleValue();
		}
		return workflowInstance == null ? null : new WorkflowAPIInstance(workflowInstance.getId());
	}

	/**
	 * Returns a workflow instance based on the provided file bundle instance ID.
	 *
	 * @param fileBundleInstanceID		The ID of the file bundle instance of the given workflow instance
	 * @return WorkflowAPIInstance
	 * @throws WorkflowException 	For workflow configuration errors
	 * @throws DataSetException		For database access errors
	 * @throws ConfigurationException   For configuration errors
	 */
	public WorkflowAPIInstance getWorkflowInstanceByFileBundleInstanceID(Long fileBundleInstanceID) throws WorkflowException, DataSetException, ConfigurationException {
		WorkflowInstance workflowInstance = null;
		if (fileBundleInstanceID != null) {
			workflowInstance = WorkflowInstance
					.getDataSetInstance()
					.query()
					.equals(WorkflowInstance.FK().fileBundleInstance().ID(), fileBundleInstanceID.toString())
					.singleValue();
		}
		return workflowInstance == null ? null : new WorkflowAPIInstance(workflowInstance.getId());
	}

	/**
	 * Gets the workflow instance in context.
	 *
	 * @param workflowInstanceID the workflow instance ID
	 * @param context the context
	 * @return the workflow instance in context
	 *
	 * @throws CryptoException
	 * @throws DataSetException
	 * @throws ConfigurationException
	 *
	 * @throws WorkflowException
	 */
	public WorkflowAPIInstance getWorkflowInstanceInContext(Long workflowInstanceID, IDIFContext context) throws CryptoException, DataSetException, ConfigurationException, WorkflowException {
		return getWorkflowInstanceInContext(workflowInstanceID, context, false);
	}

	/**
	 * Gets the workflow instance in context.
	 *
	 * @param workflowInstanceID 	the workflow instance ID
	 * @param context 				the context
	 * @param reloadInstance 		flag to reload or not the instance
	 *
	 * @return the workflow instance in context
	 *
	 * @throws CryptoException
	 * @throws DataSetException
	 * @throws ConfigurationException
	 *
	 * @throws WorkflowException
	 */
	public WorkflowAPIInstance getWorkflowInstanceInContext(Long workflowInstanceID, IDIFContext context, boolean reloadInstance) throws CryptoException, DataSetException, ConfigurationException, WorkflowException {
		IDIFRequest request = CommonUtils.nvl(context.getMainRequest(), context.getRequest());
		WorkflowAPIInstance workflowInstance = null;

		// Cached instances found through the hash are reused only for GET requests or requests
		// without a REST action. Other requests load a fresh instance, though the result is still
		// cached below.
		boolean isCacheRequested = context.getRequest().getRestAction() == null || RESTAction.GET.equals(context.getRequest().getRestAction());

		if (workflowInstanceID != null) {
			// An explicitly given ID is looked up in the request cache whatever the REST action
			// is.
			workflowInstance = (WorkflowAPIInstance) request.getAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstanceID);
		}

		if (workflowInstance == null) {
			//	Try to determine the current workflow
			String workflowInstanceIDHash = StringUtils.toStringOrNull(context.getRequest().getParameter("workflowinstanceidhash"));

			if (StringUtils.isNotBlank(workflowInstanceIDHash)) {
				try {
					// The hash parameter holds the encoded instance ID. Once decoded it must parse
					// as a long, or parseLong throws.
					workflowInstanceIDHash = DIFEncryptator.decodeToString(workflowInstanceIDHash, true);
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				Long workflowInstanceIDFromHash = Long.parseLong(workflowInstanceIDHash);

				if (isCacheRequested) {
					workflowInstance = (WorkflowAPIInstance) request.getAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstanceIDFromHash);
				}

				if (workflowInstance == null) {
					workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(Long.parseLong(workflowInstanceIDHash));
				}

			} else if (workflowInstanceID != null) {
				workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(workflowInstanceID);
			}
		}

		if (workflowInstance != null) {
			// Make sure that the next request to getWorkflowInstanceInContext will get the same workflowInstance as this one
			CommonUtils.nvl(context.getMainRequest(), context.getRequest()).addAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowInstance.getWorkflowInstanceID(), workflowInstance);

			if (reloadInstance) {
				workflowInstance.reload();
			}
		}

		if (!isCacheRequested && workflowInstance != null) {
			DIFLogger.getLogger().debug("Request API Instance with cache skip: " + workflowInstance.getWorkflow().getWorkflowImplementation().getBusinessId() + " #" + workflowInstance.getWorkflowInstanceID());
		}

		return workflowInstance;
	}

	/**
	 * Gets the persistent instance of a workflow instance.
	 *
	 * @param workflowInstanceID 				The ID of the workflow instance to load
	 *
	 * @return 									The corresponding workflow instance
	 *
	 * @throws DataSetException					For database access errors to retrieve the workflow instance
	 */
	public WorkflowInstance getWorkflowPersistedInstance(Long workflowInstanceID) throws DataSetException, WorkflowException {

		WorkflowInstance instance = WorkflowInstance.getDataSetInstance().
				query().equals("id", workflowInstanceID.toString()).
					addJoin(WorkflowInstance.FK().workflow(), JoinType.NORMAL).
					addJoin(WorkflowInstance.FK().workflowState(), JoinType.NORMAL).
					addJoin(WorkflowInstance.FK().workflowStateAction(), JoinType.LEFT_OUTER_JOIN).
				singleValue();

		//	Handle FileBundle creation for instances that don't have one and have a corresponding workflow definition version with it
		if (instance != null && instance.getFileBundleInstanceId() == null && instance.getWorkflow().getFileBundleId() != null) {

			instance.setFileBundleInstance(FileBundleManager.getInstance().createInstance(instance.getWorkflow().getFileBundleId()));

			WorkflowInstance.getDataSetInstance().update(instance);
		}

		return instance;
	}

	/**
	 * Gets a workflow database representation of a workflow active version.
	 *
	 * @param workflow							The workflow implementation to get the persist representation
	 * @return									The persistent representation of the workflow
	 * @throws DataSetException					For access errors to the database
	 * @throws WorkflowException				For access to database errors with the given workflow
	 */
	public Workflow getWorkflowPersistentRecord(IWorkflow workflow) throws DataSetException, WorkflowException {
		return getWorkflowRecordHighestVersion(workflow, true);
	}

	/**
	 * Returns the database representation of a workflow with the active highest version
	 *
	 * @param workflow							The workflow to get the persistent representation
	 * @param onlyActiveOnes					If we get the workflow record only from the active ones
	 *
	 * @return	The persistent representation
	 *
	 * @throws DataSetException					For database access errors
	 */
	public Workflow getWorkflowRecordHighestVersion(IWorkflow workflow, boolean onlyActiveOnes) throws DataSetException, WorkflowException {

		Workflow result = null;

		if (workflow != null) {

			// The descending sort puts the highest business version first and, within it, the
			// highest version.
			Query<Workflow> query =
				Workflow.getDataSetInstance().query().
					equals("businessClassId", workflow.getBusinessId()).
					addJoin(Workflow.FK().workflowStates(), JoinType.LEFT_OUTER_JOIN).
					sortBy("businessVersion", SortMode.DESCENDING).
					sortBy("version", SortMode.DESCENDING);

			if (onlyActiveOnes) query.equals("isActive", "true");

			result = query.singleValue();
		}

		return result;

	}

	/**
	 * Gets the persistent representation of the states for a given workflow
	 *
	 * @param businessId
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws ConfigurationException
	 *
	 */
	public List<WorkflowState> getWorkflowStateRecords(String businessId) throws DataSetException, WorkflowException, ConfigurationException {
		ArrayList<WorkflowState> list = new ArrayList<WorkflowState>();

		for (StateDefinition state : getWorkflowStates(businessId)) {
			list.add(state.getStateRecord());
		}

		return list;
	}

	/**
	 * Gets the persistent representation of the states for a given workflow
	 *
	 * @param workflowClass
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws ConfigurationException
	 */
	public List<WorkflowState> getWorkflowStateRecords(Class<? extends IWorkflow> workflowClass) throws DataSetException, WorkflowException, ConfigurationException {
		ArrayList<WorkflowState> list = new ArrayList<WorkflowState>();

		for (StateDefinition state : getWorkflowStates(getWorkflowID(workflowClass))) {
			list.add(state.getStateRecord());
		}

		return list;
	}

	/**
	 * Gets the persistent representation of the states for a given workflow
	 *
	 * @param workflowClassName					The workflow class name to search for the states
	 *
	 * @return									The states of the workflow
	 *
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws ConfigurationException
	 * @throws ClassNotFoundException
	 */
	public List<WorkflowState> getWorkflowStateRecordsByClassName(String workflowClassName) throws DataSetException, WorkflowException, ConfigurationException, ClassNotFoundException {
		ArrayList<WorkflowState> list = new ArrayList<WorkflowState>();

		@SuppressWarnings("unchecked")
		Class<? extends IWorkflow> workflowClass = (Class<? extends IWorkflow>) Class.forName(workflowClassName);

		return getWorkflowStateRecords(workflowClass);
	}

	public List<StateDefinition> getWorkflowStates(String businessId) throws DataSetException, WorkflowException, ConfigurationException {
		return new ArrayList<StateDefinition>(getWorkflow(businessId).getActiveDefinition().getStates().values());
	}

	/**
	 * Gets all the workflows.
	 *
	 * @return all the workflows
	 */
	public Collection<IWorkflow> getWorkflows() {
		return workflowByBusinessID.values();
	}

	/**
	 * Grants direct access to a workflow instance ID that has been added to a list in the client session.
	 *
	 * @param session the session
	 * @param workflowInstanceID the workflow instance ID
	 */
	public void grantDirectAccessToWorkflowInstanceID(IDIFSession session, Long workflowInstanceID) {
		@SuppressWarnings("unchecked")
		ArrayList<Long> list = (ArrayList<Long>) session.getAttribute(WorkflowConstants.GRANTED_WORKFLOW_INSTACES_IDS);
		// The list is created on first use and stored back into the session. The same ID may be
		// added more than once.
		if (list == null) list = new ArrayList<Long>();
		list.add(workflowInstanceID);
		session.addAttribute(WorkflowConstants.GRANTED_WORKFLOW_INSTACES_IDS, list);
	}

	/**
	 * Check if the given session has been granted direct access to the provided workflow instance ID.
	 *
	 * @param session the session
	 * @param workflowInstanceID the workflow instance ID
	 * @return true, if successful
	 */
	public boolean hasBeenGrantedDirectAccessToWorkflowInstanceID(IDIFSession session, Long workflowInstanceID) {
		@SuppressWarnings("unchecked")
		ArrayList<Long> list = (ArrayList<Long>) session.getAttribute(WorkflowConstants.GRANTED_WORKFLOW_INSTACES_IDS);
		if (list == null) return false;
		return list.contains(workflowInstanceID);
	}

	private void initialize() throws DataSetException, WorkflowException, ConfigurationException	{

		workflowActionTypes = null;
		workflowByBusinessID = null;

		Chronometer crono = new Chronometer();

		DIFLogger.getLogger().debug("[Workflow Manager] Initialization started...");

		//	Find action type implementers from build
		Map<String, IWorkflowAction> workflowActionsMap = DIFIoCRegistry.getRegistry().getImplementationsMap(IWorkflowAction.class);
		// The action type keys are the IoC binding IDs of the registered IWorkflowAction
		// implementations.
		workflowActionTypes = new ArrayList<String>(workflowActionsMap.keySet());
		DIFLogger.getLogger().info("[Workflow Manager] Registered " + workflowActionTypes.size() + " action type(s)...");
		for (Map.Entry<String, IWorkflowAction> entry : workflowActionsMap.entrySet()) {
			DIFLogger.getLogger().debug("[Workflow Manager]       - " + entry.getValue().getClass().getSimpleName() + " (" + entry.getKey() + ")");
		}

		// Find the available implementing workflows
		workflowByBusinessID = DIFIoCRegistry.getRegistry().getImplementationsMap(IWorkflow.class);

		DIFLogger.getLogger().debug("[Workflow Manager] Initialize individual workflows...");

		//	Clear previous BPMN representations, each workflow may change its diagram
		WorkflowBPMNGenerator.clearCache();

		WorkflowConfiguration.NewWorkflowBusinessVersionBehaviour newVersionsBehaviour = WorkflowConfiguration.getInstance().getNewWorkflowBusinessVersionBehaviour();

		for (IWorkflow workflow : getWorkflows()) {

			Chronometer chronometerWorkflow = new Chronometer();

			// Check if current implementation is persisted to database
			// If not persists the information

			if (!isPersistedWorkflowCurrentBusinessVersion(workflow)) {

				DIFLogger.getLogger().info("[Workflow Manager] > Initializing " + workflow.getClass().getSimpleName());

				// Create workflow supposedly the new version of that workflow

				Workflow activeWorkflowVersionRecord = getWorkflowRecordHighestVersion(workflow, true);
				// A new database version is persisted only when the implementation's business
				// version is not stored yet.
				Workflow newWorkflowVersionRecord = workflow.persistNewVersion().getWorkflowDatabaseRecord();

				if (newWorkflowVersionRecord == null) {
					WorkflowException exception = new WorkflowException(
						"The database representation of the workflow wasn't created!\n" +
						"Check the \"getDefinition()\" method of the class \"" + workflow.getClass().getCanonicalName() + "\"\n" +
						"It must create a valid workflow representation to persist to the database."
					);

					exception.addToExceptionContext("workflow", workflow);

					throw exception;
				}

				//	If the older active version has a different filebundle, copy that previous filebundle to the new version
				if (	activeWorkflowVersionRecord != null &&
						activeWorkflowVersionRecord.getFileBundleId() != null &&
						!activeWorkflowVersionRecord.getFileBundleId().equals(newWorkflowVersionRecord.getFileBundleId())) {
					// The file bundle of the active version is carried over to the new version
					// whenever the two differ.
					newWorkflowVersionRecord.setFileBundle(activeWorkflowVersionRecord.getFileBundle());
					newWorkflowVersionRecord = Workflow.getDataSetInstance().update(newWorkflowVersionRecord);
				}

				DIFLogger.getLogger().info("[Workflow Manager]   - New business version created (v" + newWorkflowVersionRecord.getBusinessVersion() + "." + newWorkflowVersionRecord.getVersion() + ")");

				// Whether the new version is activated, and whether open instances are migrated,
				// depends on the configured behaviour and on whether the active version is
				// customized.
				if (newVersionsBehaviour.shouldAutoActivate(activeWorkflowVersionRecord != null && activeWorkflowVersionRecord.isIsCustomized())) {

					activateWorkflowVersion(newWorkflowVersionRecord, newVersionsBehaviour.shouldMigrateOpenInstances());

					//	Reset the cached active definition
					workflow.resetActiveDefinition();

					DIFLogger.getLogger().info("[Workflow Manager]   - New business version activated");
				}
			}

			WorkflowDefinition activeDefinition = workflow.getActiveDefinitionRefreshCache();

			if (activeDefinition != null) {
				// Log end of initializing current workflow
				DIFLogger.getLogger().info("[Workflow Manager] > " + workflow.getClass().getSimpleName() + " initialized (active version " + activeDefinition.getCurrentVersionString() + ") in " + chronometerWorkflow.getTimePassedAsFormattedString());

			}

			//	Generate BPMN file for the new workflow
			if (WorkflowManager.autoStartBPMNDiagramGenerator) {
				WorkflowBPMNGenerator.loadInstanceInBackground(activeDefinition);
			}

		}

		crono.end();

		DIFLogger.getLogger().info("[Workflow Manager] " + workflowByBusinessID.size() + " workflow(s) initialized in " + crono.getTimePassedAsFormattedString());

		//	Separate thread to dump the time taken by the Workflow BPMN generator to load its caching data

		new Thread(
			() -> {
				try {
					WorkflowBPMNGenerator.reportCacheLoadTime();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		).start();
	}

	/**
	 * Initialize a new subprocess instance for a given actionItem definition.
	 *
	 * @param workflowAPIInstance	The workflow instance implementation
	 * @param stateAction			The subprocess action
	 *
	 * @return
	 *
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws IdentityManagerException
	 */
	public WorkflowActionResult initializeSubProcess(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, StateActionDefinition stateAction, CaseInsensitiveHashMap<?> params) throws DataSetException, WorkflowException, IdentityManagerException {

		for (StateDefinition state : workflowAPIInstance.getWorkflow().getStates().values()) {

			// The initial state whose subprocess ID equals the action's subprocess ID is the one
			// entered. The first match wins.
			if (state.getStateRecord().isIsInitial() && state.getStateRecord().getWorkflowSubProcess() != null && state.getStateRecord().getWorkflowSubProcessId().equals(stateAction.getStateActionRecord().getWorkflowSubProcessId())) {

				workflowAPIInstance.changeState(workflowExecutionContext, state.getStateRecord());

				//	Cannot execute further code as there's a wait for the subprocess to execute
				return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
			}
		}

		return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Could not find the initial state for subProcess \"" + stateAction.getStateActionRecord().getWorkflowSubProcess().getName() + "\"");
	}

	private boolean isPersistedWorkflowCurrentBusinessVersion(IWorkflow workflow) throws DataSetException, WorkflowException {

		// Check state of workflow implementation

		String workflowID = workflow.getBusinessId();
		Long currentBusinessVersion = workflow.getCurrentBusinessVersion();

		// Check for the latest record on persistent layer for that workflow
		// If it exists but the claimed business version is equal to the one
		// returned for the implementing workflow - just quit and carry on

		Workflow workflowRecord = Workflow.getDataSetInstance().
				query().equals("businessClassId", workflowID).
						equals("businessVersion", currentBusinessVersion.toString()).
						sortBy("businessVersion", SortMode.DESCENDING).
						sortBy("version", SortMode.DESCENDING).
						singleValue();

		if (workflowRecord == null) {
			return false;
		} else {
			return workflowRecord.getBusinessVersion().equals(workflow.getCurrentBusinessVersion());
		}
	}

	/**
	 * Returns true if the provided stateDefinition is inside the subprocess<br>
	 * or the stateDefinition of the parentSubProcess is inside the subprocess. (<i>recursion call</i>)
	 *
	 * @param stateDefinition			The WorkflowState
	 * @param subprocessName			The name of the subprocess
	 * @return
	 */
	public Boolean isWorkflowInsideSubprocess(StateDefinition stateDefinition, String subprocessName) {
		// Check if workflow isn't inside a subprocess
		if (stateDefinition.getStateRecord().getWorkflowSubProcess() != null) {
			// A match on this state's own subprocess name ends the search. Otherwise the search
			// climbs to the state owning the parent subprocess action.
			if (stateDefinition.getStateRecord().getWorkflowSubProcess().getName().equals(subprocessName)) {
				return true;
			}
			// Get the Parent StateDefinition Record to check if it is the subprocess
			StateActionDefinition parentAction = stateDefinition.getParentSubProcessStateAction();
			if (parentAction.getStateDefinition() != null) {
				return isWorkflowInsideSubprocess(parentAction.getStateDefinition(), subprocessName);
			}
		}
		return false;
	}

	/**
	 * Migrate all action execution logs associated with a workflow version. This is used to be able to use the
	 * new actions of a migrated workflow in case of upgrading existing instances.
	 *
	 * @param instance				The instance to migrate
	 * @param newStatesMap			Cached data of new states from the new workflow
	 * @param newStateActionsMap	Cached data of new state actions from the new workflow
	 * @param newProfilesMap		Cached data of new profiles from the new workflow
	 *
	 * @return
	 *
	 * @throws DataSetException
	 */
	private boolean migrateStateActionLog(WorkflowInstance instance, Map<String, WorkflowState> newStatesMap, Map<String, WorkflowStateAction> newStateActionsMap, Map<String, WorkflowUserProfile> newProfilesMap) throws DataSetException {

		boolean result = true;

		// Only logs whose action belongs to a version other than the instance's current one are
		// touched. This makes the migration repeatable on an already converted instance.
		for (WorkflowStateActionLog workflowStateActionLog : WorkflowStateActionLog.getDataSetInstance().
				query().equals(WorkflowStateActionLog.FK().workflowInstance().ID(), instance.getId().toString()).
					notEquals(WorkflowStateActionLog.FK().workflowStateAction().workflowState().workflow().ID(), instance.getWorkflowId().toString()).
					addJoin(WorkflowStateActionLog.FK().workflowStateAction(), JoinType.NORMAL).
					addJoin(WorkflowStateActionLog.FK().workflowStateAction().workflowState(), JoinType.NORMAL).
					addJoin(WorkflowStateActionLog.FK().workflowUserProfile(), JoinType.LEFT_OUTER_JOIN).
					asList()) {

			String stateActionUID = workflowStateActionLog.getWorkflowStateAction().getWorkflowState().getKeyword() + "." + workflowStateActionLog.getWorkflowStateAction().getKeyword();
			WorkflowStateAction newStateAction = newStateActionsMap.get(stateActionUID);
			WorkflowUserProfile newUserProfile = null;
			// A log is moved only when its state/action keyword pair exists in the new version.
			// Its profile is remapped by business ID and becomes null when no match exists.
			boolean convert = newStateAction != null;

			if (convert && workflowStateActionLog.getWorkflowUserProfile() != null) {
				newUserProfile = newProfilesMap.get(workflowStateActionLog.getWorkflowUserProfile().getProfileBusinessId());
			}

			if (convert) {
				workflowStateActionLog.setWorkflowStateAction(newStateAction);
				workflowStateActionLog.setWorkflowUserProfile(newUserProfile);

				//	Update new log execution record
				workflowStateActionLog = WorkflowStateActionLog.getDataSetInstance().update(workflowStateActionLog);

			}else {
				// A single unmatched log makes the result false. That log keeps pointing at the
				// old version's action, and the rest are still migrated.
				result = false;
			}
		}

		return result;
	}

	public WorkflowAPIInstance newWorkflowInstance(Long workflowID, WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {
		// Get the implementing workflow
		IWorkflow workflow = getWorkflowDefinition(workflowID, false).getWorkflowImplementation();
		return newWorkflowInstance(workflow, workflowContext, businessID, validateAuthorization, true);

	}

	/**
	 * Creates a new instance of a workflow with automated actions triggered.
	 *
	 * @param workflowClass					The workflow class to create instance from
	 * @param workflowContext				The context to create the action
	 * @param businessID					The business ID for the user
	 * @param validateAuthorization			Optional flag to validate the authorization of the user
	 * @return								A representation of the newly created workflow instance
	 * @throws DataSetException				For database access errors
	 * @throws WorkflowException			If the creation or execution of the initial action fails
	 * @throws IdentityManagerException		For user validation errors
	 * @throws ConfigurationException		If there are errors in the execution of automated actions associated with the initial state
	 */
	public WorkflowAPIInstance newWorkflowInstance(Class<? extends IWorkflow> workflowClass, WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {

		// Get the implementing workflow
		IWorkflow workflow = getWorkflow(getWorkflowID(workflowClass));

		return newWorkflowInstance(workflow, workflowContext, businessID, validateAuthorization);
	}

	/**
	 * 	Creates a new instance of a workflow, triggering the automated actions only if requested.
	 *
	 * @param workflowClass					The workflow class to create instance from
	 * @param workflowContext				The context to create the action
	 * @param businessID					The business ID for the user
	 * @param validateAuthorization			Optional flag to validate the authorization of the user
	 * @param executeAutoActions			If the automatic actions associated with the initial state should be executed
	 * @return								A representation of the newly created workflow instance
	 * @throws DataSetException				For database access errors
	 * @throws WorkflowException			If the creation or execution of the initial action fails
	 * @throws IdentityManagerException		For user validation errors
	 * @throws ConfigurationException		If there are errors in the execution of automated actions associated with the initial state
	 */
	public WorkflowAPIInstance newWorkflowInstance(Class<? extends IWorkflow> workflowClass, WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization, boolean executeAutoActions) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {
		// Get the implementing workflow
		IWorkflow workflow = getWorkflow(getWorkflowID(workflowClass));

		return newWorkflowInstance(workflow, workflowContext, businessID, validateAuthorization, executeAutoActions);
	}

	public WorkflowAPIInstance newWorkflowInstance(IWorkflow workflow, WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {
		return newWorkflowInstance(workflow, workflowContext, businessID, validateAuthorization, true);
	}

	/**
	 * Creates a new instance of a workflow definition. (This is used internally once a new instance is requested to be associated with a business process)
	 *
	 * @param workflow						The internal workflow implementation which has all the definitions for the new workflow instance
	 * @param workflowContext				The workflow context used to create the instance
	 * @param businessID					The business ID associated with the workflow instance
	 * @param validateAuthorization			If the user rights should be validated or not
	 * @param executeAutoActions			If when creating a workflow instance the automatic actions associated with the initial state should be executed
	 * @return								A representation of the newly created workflow instance
	 * @throws DataSetException				For database access errors
	 * @throws WorkflowException			If the creation or execution of the initial action fails
	 * @throws IdentityManagerException		For user validation errors
	 * @throws ConfigurationException		If there are errors in the execution of automated actions associated with the initial state
	 */
	public WorkflowAPIInstance newWorkflowInstance(IWorkflow workflow, WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization, boolean executeAutoActions) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {

		// Without a context, the instance is created as the system context.
		if (workflowContext == null) workflowContext = WorkflowExecutionContext.getSystemContext();

		// The logged user can or cannot create an instance
		if (validateAuthorization && !workflow.canCreateNewInstance(workflowContext, businessID)) {
			throw new WorkflowCanNotCreateInstanceException(workflow, workflowContext, businessID);
		}

		// Create the record in persistent layer to associate this instance with
		// it's supposed workflow
		// Create a request for a new workflow
		// and request a WorkflowAPIInstance

		WorkflowDefinition workflowDefinition = workflow.getActiveDefinition();

		WorkflowInstance workflowInstanceRecord = new WorkflowInstance();
		workflowInstanceRecord.setWorkflow(workflowDefinition.getWorkflowDatabaseRecord());
		workflowInstanceRecord.setBusinessId(businessID);
		workflowInstanceRecord.setCreatorUserId(workflowContext.getUserID());
		// New instances allow version upgrade, so activating a later version may migrate them.
		workflowInstanceRecord.setAllowVersionUpgrade(true);

		//	Create FileBundle for the instance if the workflow definition specifies one
		if (workflow.getActiveDefinition().getWorkflowDatabaseRecord().getFileBundle() != null) {
			workflowInstanceRecord.setFileBundleInstance(FileBundleManager.getInstance().createInstance(workflowDefinition.getWorkflowDatabaseRecord().getFileBundleId()));
		}

		// Create associated conversation instance
		workflowInstanceRecord.setConversation(ConversationManager.getInstance().createInstance());

		// The insert fires the model trigger, which sets the start date, the last change date and
		// the pending time event flag.
		workflowInstanceRecord.setWorkflowState(workflow.getInitialState().getStateRecord());

		workflowInstanceRecord = WorkflowInstance.getDataSetInstance().insert(workflowInstanceRecord);

		WorkflowAPIInstance workflowInstance = getWorkflowInstance(workflowInstanceRecord.getId());

		//	Send message to workflow
		String message = WorkflowMessages.buildMessage(WorkflowMessages.CREATED, CollectionUtils.toMap(WorkflowMessages.NEW_STATE, workflowInstance.getState().getStateRecord().getName()));
		String messageTranslation = StringUtils.isBlank(workflowInstance.getState().getStateRecord().getNameTranslation()) ? null : WorkflowMessages.buildMessage(WorkflowMessages.CREATED, CollectionUtils.toMap(WorkflowMessages.NEW_STATE, workflowInstance.getState().getStateRecord().getNameTranslation()));

		if (workflowInstance.getState().getStateRecord().isIsGeneratePrivateMessage()) {
			workflowInstance.addPrivateMessage(MessageType.INFO, message, messageTranslation, null, null, workflowContext, workflowInstance.getState().getStateRecord().getPrivateMessageAcl());
		}else {
			workflowInstance.addMessage(MessageType.INFO, message, messageTranslation, null, null, workflowContext);
		}

		if (executeAutoActions) {

			// Auto actions run only after the creation message has been added.
			workflowInstance.triggerAutoActionsForCurrentState(workflowContext);

		}

		return workflowInstance;
	}

	/**
	 * This method searches for a submitted action inside context parameters and executes it. <br>
	 * <br>
	 * If the submitted parameters does not contain "submitaction" or "worflowaction" parameter then no action will be executed. <br>
	 * This method validates if the action is available or not from the context.
	 *
	 * @param workflowInstanceId				The workflow instance to process and execute an action
	 * @param context							The containing process request context with all the data
	 * @param params							An optional set of parameters to pass to the execute
	 *
	 * @return									The processed workflow instance after processing the actions
	 *
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public WorkflowAPIInstance processWorkflowActions(Long workflowInstanceId, IDIFContext context, CaseInsensitiveHashMap<String> params) throws Throwable {
		// "submitAction" takes precedence over "workflowAction". Both are looked up in lower case.
		String workflowAction = StringUtils.nvl(StringUtils.toStringOrNull(context.getRequest().getParameters().get("submitAction".toLowerCase())), StringUtils.toStringOrNull(context.getRequest().getParameters().get("workflowAction".toLowerCase())));

		boolean hasActionToExecute = workflowAction != null;

		// When an action is to run, the instance is reloaded first, so availability is checked
		// against current data.
		WorkflowAPIInstance workflowInstance = getWorkflowInstanceInContext(workflowInstanceId, context, hasActionToExecute);

		if (hasActionToExecute) {

			AvailableStateAction actionDefinition = workflowInstance.getAvailableAction(new WorkflowExecutionContext(context), workflowAction);

			if (actionDefinition != null) {

				Long stateId = workflowInstance.getState().getStateRecord().getId();
				Long actionId = workflowInstance.getStateAction() == null ? 0l : workflowInstance.getStateAction().getStateActionRecord().getId();

				// Rich text fields read the raw parameter value; plain fields read the processed
				// value.
				String workflowJustification = StringUtils.toStringOrNull(actionDefinition.getStateActionDefinition().getUIConfigurationTextField().isRichText()?context.getRequest().getParameterRawValue("workflowjustification"):context.getRequest().getParameter("workflowjustification"));
				String workflowJustificationTranslation = StringUtils.toStringOrNull(actionDefinition.getStateActionDefinition().getUIConfigurationTextField().isRichText()?context.getRequest().getParameterRawValue("workflowjustificationtranslation"):context.getRequest().getParameter("workflowjustificationtranslation"));

				if (params == null) {
					params = new CaseInsensitiveHashMap<String>();
				}

				// Request parameters are added only where the caller's params lack the key, so
				// caller values win.
				for (Map.Entry<String, Object> parameterEntry : context.getRequest().getParameters().entrySet()) {
					if (!params.containsKey(parameterEntry.getKey())) {
						params.put(parameterEntry.getKey(), StringUtils.toStringOrNull(parameterEntry.getValue()));
					}
				}

				WorkflowActionResult result = workflowInstance.executeActionWithParameters(context, workflowAction, workflowJustification, workflowJustificationTranslation, params);

				// An exception captured in the result is rethrown to the caller.
				if (result.getException() != null) {
					throw result.getException();
				}

				if (!result.isSuccess()) {
				}

				// Reload workflow - we know that the action was not null so there
				// is transition for sure

				workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(workflowInstance.getWorkflowInstanceID());

				// Check if the "must comment" property is set for that action
				// and also check if there is an associated handler for
				// processing the justification

				if (StringUtils.isNotBlank(workflowJustification) && actionDefinition != null) {

					// Pickup the justification handler
					String commentHandler = actionDefinition.getStateActionDefinition().getStateActionRecord().getMustCommentHandler();

					// The justification handler runs only when a justification was given and the
					// action names a handler bound under that ID.
					if (StringUtils.isNotBlank(actionDefinition.getStateActionDefinition().getStateActionRecord().getMustCommentHandler())) {
						IStateActionCommentQuestionHandler handler = DIFIoCRegistry.getRegistry().getImplementation(IStateActionCommentQuestionHandler.class, commentHandler);
						if (handler != null) {
							handler.initialize(workflowInstance, new WorkflowExecutionContext(context), actionDefinition.getStateActionDefinition());

							// Process the justification
							handler.processJustification(context, workflowJustification, workflowJustificationTranslation);
						}
					}
				}

			}

		} //	End of action execution

		return workflowInstance;
	}

	public WorkflowAPIInstance processWorkflowActions(IDIFContext context, CaseInsensitiveHashMap<String> params) throws Throwable {
		Long workflowInstanceId = NumericUtils.toLong(StringUtils.toStringOrNull(context.getRequest().getParameter("workflowinstanceid")));

		return processWorkflowActions(workflowInstanceId, context, params);
	}

	public WorkflowAPIInstance processWorkflowActions(Long workflowInstanceId, IDIFContext context) throws Throwable {
		return processWorkflowActions(workflowInstanceId, context, null);
	}

	/**
	 * Quick method to process all actions using the request parameters from the requesting context.<br>
	 *
	 * NVP's must safe!
	 *
	 * @param context the context
	 *
	 * @return the processed workflow instance
	 *
	 * @throws Throwable
	 */
	public WorkflowAPIInstance processWorkflowActions(IDIFContext context) throws Throwable {
		return processWorkflowActions(context, null);
	}

	/**
	 * Saves the workflow instance to the requesting context.
	 * This is later used in {@link WorkflowManager#processWorkflowActions(IDIFContext)} to load
	 * a workflow based on the context.
	 *
	 * @param workflowAPIInstance the workflow API instance
	 * @param context the context
	 */
	public void saveWorkflowInstanceInContext(WorkflowAPIInstance workflowAPIInstance, IDIFContext context) {
		// The instance is stored under its record ID, the key that getWorkflowInstanceInContext
		// looks up.
		context.getRequest().addAttribute(WORKFLOW_API_INSTANCE_IN_CACHE + ":" + workflowAPIInstance.getWorkflowInstanceRecord().getId(), workflowAPIInstance);
	}

	/**
	 * Launches the method {@code validateTimeEvents(WorkflowInstance workflowInstance)} for each workflow instance retrieved by a query of joins with
	 * workflowState.isFinal = false and hasPendingTimeEvent = true.<br>
	 * See{@code validateTimeEvents(WorkflowInstance workflowInstance)}, {@code WorkflowActionTriggers#hasTimeEvents(WorkflowAPIInstance aliveWorkflowInstance)},
	 *
	 */
	public void validateTimeEvents() throws DataSetException{

		// Only non-final instances flagged with a pending time event are scanned. The model
		// trigger maintains that flag.
		Query<WorkflowInstance> query = WorkflowInstance.getDataSetInstance().query().equals(WorkflowInstance.FK().workflowState().ISFINAL(),"false").
				equals(WorkflowInstance.FK().HASPENDINGTIMEEVENT(), "true").
				addJoin(WorkflowInstance.FK().workflow(), JoinType.NORMAL).
				addJoin(WorkflowInstance.FK().workflowState(), JoinType.NORMAL);

		query.asList().forEach(workflowInstance -> {

			try {

				IWorkflow workflow = getInstance().getWorkflow(workflowInstance.getWorkflow().getBusinessClassId());

				//	If the workflow implementation does not exist, skip this structure to the next one
				if (workflow == null) return;

				validateTimeEvents(workflowInstance);

			}catch (ConfigurationException | DataSetException | WorkflowException e) {
				// A missing workflow is ignored silently; other failures are printed, and scanning
				// goes on with the next instance.
				if (!(e instanceof WorkflowDoesNotExistException)) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Inside this method is searched for each possible workflow action that has the trigger associated
	 * and will compare each one with the current system date-time. If the workflow action is already past this date-time value, then it
	 * will execute the action. When there are no more workflow actions to check the triggers date-time value, the method will end execution.<br>
	 *
	 * The method {@code hasTargetDateForTriggerStateActionBeenCleared(WorkflowAPIInstance workflowAPIInstance, StateActionDefinition stateAction)}
	 * will provided that the workflow actions are checked sequentially according the workflow action execution order. The workflow action
	 * must first be triggered with a trigger type different from NONE but also the gathered value from {@code getTriggerType().isTimeBased()}
	 * must give a true value for further evaluating the triggers.<br>
	 *
	 * See also{@code WorkflowActionTriggers#getRunningTimeEventAction(WorkflowInstance workflowInstance, boolean onlyTimeTriggers}
	 * and {@code WorkflowActionTriggers#getRunningTimeEventAction(WorkflowInstance workflowInstance, StateDefinition activeState, boolean onlyTimeTriggers)}
	 *
	 * @param workflowAPIInstance
	 */
	public void validateTimeEvents(WorkflowAPIInstance workflowAPIInstance){

		DIFLogger.getLogger().debug("»»» Validate time triggers for: " + workflowAPIInstance.getWorkflow().getWorkflowImplementation().getName() + " [" + workflowAPIInstance.getWorkflowInstanceRecord().getBusinessId() + "]");
		StateActionDefinition action;
		try {
			// The lazy-load proxy is passed so trigger evaluation loads instance data only as
			// needed.
			action = WorkflowActionTriggers.getRunningTimeEventAction(new WorkflowAPIInstanceLazyLoadProxy(workflowAPIInstance), true);

			while(action != null && action.isTriggered()) {

				DIFLogger.getLogger().debug("     > Action: " + action.getStateDefinition().getStateRecord().getWorkflow().getBusinessClassId() + "." + action.getStateActionRecord().getKeyword() +
										": TriggerType: " + action.getTriggerType().name() + ":" + action.getStateActionRecord().getTriggerId());
				DIFLogger.getLogger().debug("        > Trigger Date: " + WorkflowActionTriggers.getTargetDateForTriggerStateAction(workflowAPIInstance, action.getStateActionRecord()));
				DIFLogger.getLogger().debug("        > Current Date: " + new Date());

				if (action.getTriggerType().isTimeBased()) {

					// Once one action's trigger date has passed, that action runs under the system
					// context and the call ends. Other due actions wait for a later run.
					if (WorkflowActionTriggers.hasTargetDateForTriggerStateActionBeenCleared(workflowAPIInstance, action.getStateActionRecord())) {

						//	The trigger date has been reached: execute the action now with the system context
						action.execute(workflowAPIInstance, new WorkflowExecutionContext(DIFContext.getSystemContext(true)), null, null, null);

						return;

					}
				}

				//	The time action is pending for execution, or is not time based: look in the enclosing sub-process levels
				action = WorkflowActionTriggers.getRunningTimeEventAction(new WorkflowAPIInstanceLazyLoadProxy(workflowAPIInstance), action.getStateDefinition() ,true);
			}

		} catch (Throwable e) {
			// Any failure is printed and swallowed, so one instance cannot stop the scan in
			// validateTimeEvents().
			e.printStackTrace();
		}
	}

	public void validateTimeEvents(WorkflowInstance workflowInstance) throws DataSetException, WorkflowException, ConfigurationException{

		WorkflowAPIInstance workflowAPIInstance = WorkflowManager.getInstance().getWorkflowInstance(workflowInstance.getId());

		// An instance that no longer loads has no time events to run.
		if (workflowAPIInstance != null) {
			this.validateTimeEvents(workflowAPIInstance);
		}

	}


}
