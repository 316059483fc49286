/*
 * Base implementation of the workflow contract that concrete workflows extend: subclasses supply
 * the structure through defineWorkflow, while WorkflowManager loads definitions and creates
 * instances. The business id comes from the class's IoCBindingID annotation and keys every
 * WorkflowManager lookup here, so definitions, versions and new instances all resolve through it.
 * Profile checks follow one pattern: a profile that implements IProfileDefinitionValidator decides
 * for itself, and otherwise the base falls back to group ids, the current user or the overridable
 * profileCustomValidator. Several hooks are empty or pass their input through, for subclasses to
 * override.
 */
package pt.bratevex.dif.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.definition.AbstractProfileDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.IProfileDefinitionValidator;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowProfileInstanceInfo;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

public abstract class AbstractWorkflow implements IWorkflow {
	
	/**
	 * Cached definition; while it is null, getActiveDefinition asks WorkflowManager on each call,
	 * and resetActiveDefinition returns it to null.
	 */
	private WorkflowDefinition activeDefinition = null;
	
	/**
	 * Finds this workflow's registered implementation for profileClass, binds it to the given
	 * definition and adds it there; if no implementation is registered, the lookup yields null and
	 * that null is passed to addUserProfile as is.
	 */
	protected ProfileDefinition addUserProfile(Class<? extends AbstractProfileDefinition> profileClass, WorkflowDefinition workflow) {

		return workflow.addUserProfile(getProfileImplementation(profileClass, workflow));

	}

	/**
	 * Empty by default; subclasses override it to add behaviour.
	 */
	@Override
	public void afterExecuteActions(WorkflowAPIInstance instance, WorkflowExecutionContext context, Map<String, Object> params) {
	}

	/**
	 * @see pt.bratevex.dif.workflow.IWorkflow#canCreateNewInstance(pt.bratevex.dif.workflow.WorkflowExecutionContext, java.lang.String)
	 */
	@Override
	public boolean canCreateNewInstance(WorkflowExecutionContext workflowContext, String businessID) throws IdentityManagerException, DataSetException, WorkflowException {

		// With no profiles at all there is nothing to restrict, so any user may start an instance.
		if(getProfileDefinitions() == null || getProfileDefinitions().isEmpty()) {
			return true;
		} else {
			// Returns true on the first profile that both allows starting a new instance and
			// validates against the context; the businessID argument plays no part in this check.
			for (AbstractProfileDefinition profile : getProfileDefinitions().values()) {
				if(profile.getProfileRecord().isCanStartNewWkfInstance()) {
					if (profile.validateProfile(workflowContext)) {
						return true;
					}
				}
			}
		}

		// Reached when profiles exist but none both allows starting and validates the user, e.g.
		// two profiles where only one may start instances and the user fails its validation.
		return false;
	}

	/**
	 * Subclasses fill the given definition and return it; persistNewVersion then saves whatever
	 * object this returns.
	 */
	protected abstract WorkflowDefinition defineWorkflow(WorkflowDefinition definition) throws WorkflowException, DataSetException;

	@Override
	public WorkflowDefinition getActiveDefinition() throws DataSetException, WorkflowException, ConfigurationException {

		// Without a cached definition, each call fetches the one WorkflowManager holds for this
		// business id.
		if (activeDefinition == null) {
			return WorkflowManager.getInstance().getWorkflowDefinition(getBusinessId());
		}

		return activeDefinition;
	}

	@Override
	public WorkflowDefinition getActiveDefinitionRefreshCache() throws DataSetException, WorkflowException, ConfigurationException {

		// Same lookup as getActiveDefinition, but through WorkflowManager's cache-refreshing
		// variant.
		return WorkflowManager.getInstance().getWorkflowDefinitionRefreshCache(getBusinessId());
	}

	/**
	 * Collects the user business ids from the logs in log order, skipping blank ones; duplicates
	 * are kept, and null or empty input gives an empty list.
	 */
	protected List<String> getBusinessIDList(List<WorkflowStateActionLog> logs) {

		List<String> idList = new ArrayList<String>();

		if (logs != null && !logs.isEmpty()) {

			for (WorkflowStateActionLog log : logs) {
				if (StringUtils.isNotBlank(log.getUserBusinessId())) {
					idList.add(log.getUserBusinessId());
				}
			}
		}

		return idList;
	}

	@Override
	public String getBusinessId() throws DataSetException, WorkflowException {

		// The concrete class must carry an IoCBindingID annotation; its value is the business id
		// used by every WorkflowManager lookup in this class.
		return getClass().getAnnotation(IoCBindingID.class).value();
	}

	@Override
	public CaseInsensitiveHashMap<Object> getContextParameters(WorkflowAPIInstance instance) {
		
		// Delegates with no execution context; the two-argument form returns a new empty map
		// unless a subclass overrides it.
		return getContextParameters(instance, null);
	}

	@Override
	public CaseInsensitiveHashMap<Object> getContextParameters(WorkflowAPIInstance instance, WorkflowExecutionContext workflowContext) {
		return new CaseInsensitiveHashMap<Object>();
	}

	@Override
	public String getCurrentVersionString() throws WorkflowException, DataSetException, ConfigurationException {

		WorkflowDefinition activeDef = getActiveDefinition();
		
		// When no definition is found, falls back to "v" plus the business version, e.g. version 3
		// becomes "v3".
		if (activeDef == null) {
			return "v" + getCurrentBusinessVersion();
		}
		
		return getActiveDefinition().getCurrentVersionString();
	}

	@Override
	public WorkflowDefinition getDefinition(Long businessVersion, Long version) throws WorkflowException, DataSetException, ConfigurationException {

		// Loads one specific stored business version and version pair for this business id.
		return WorkflowManager.getInstance().getWorkflowDefinition(getBusinessId(), businessVersion, version, false);
	}

	@Override
	public StateDefinition getInitialState() throws WorkflowException, DataSetException, ConfigurationException {

		// Picks the first state flagged initial that belongs to no sub-process, so initial states
		// of sub-processes are ignored; if several qualify, the map's iteration order decides.
		for (StateDefinition state : getActiveDefinition().getStates().values()) {
			if (state.getStateRecord().isIsInitial() && state.getStateRecord().getWorkflowSubProcess() == null) {
				return state;
			}
		}

		// Reaching here means the active definition has no top-level initial state.
		throw new WorkflowInvalidException("No initial state defined!");
	}

	/**
	 * Get the implementation class for a profile by referring to it using the
	 * profile definition class
	 * 
	 * @param clazz
	 * @param workflowDefinition
	 * @return
	 */
	@Override
	public AbstractProfileDefinition getProfileImplementation(Class<? extends AbstractProfileDefinition> clazz, WorkflowDefinition workflowDefinition) {

		// Profiles are keyed by the id derived from the definition class, so the class alone is
		// enough to find the registered implementation.
		String profileID = AbstractProfileDefinition.getWorkflowProfileID(clazz);
		AbstractProfileDefinition profileImpl = getProfileDefinitions().get(profileID);
		
		// Binds the found profile to the given definition; an unknown class yields null and
		// nothing is set.
		if (profileImpl != null) {
			profileImpl.setWorkflow(workflowDefinition);
		}

		return profileImpl;
	}

	@Override
	public List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getProfileInstancesInfo(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext, ProfileDefinition profile)
			throws IdentityManagerException {

		// A self-validating profile supplies its own list of instances.
		if (profile instanceof IProfileDefinitionValidator) {
			return ((IProfileDefinitionValidator) profile).getInstancesInfo(workflowAPIInstance, workflowContext, profile);
		}

		// A profile tied to a group resolves its instances from that group; otherwise a single
		// entry describing the current user is built.
		if (StringUtils.isNotBlank(profile.getProfileRecord().getGroupId())) {
			return AbstractProfileDefinition.getInstancesInfoBasedOnGroupId(profile, profile.getProfileRecord().getGroupId());
		} else {

			List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> list = new ArrayList<WorkflowProfileInstanceInfo<? extends IBeanAttributes>>();

			// The single entry takes the context user's description and that user's emails joined
			// by commas, and is marked as having a user.
			WorkflowProfileInstanceInfo info = new WorkflowProfileInstanceInfo(profile);
			info.setBusinessProfileInstanceName(workflowContext.getUserDescription());

			info.setEmail(CollectionUtils.listToCommaSeparatedString(getUserEmails(workflowAPIInstance, workflowContext.getUserID())));

			info.setHasUser(true);

			list.add(info);

			return list;
		}
	}

	@Override
	public List<String> getUserEmails(WorkflowAPIInstance workflowAPIInstance, String userId) throws IdentityManagerException {

		List<String> emails = new ArrayList<String>();

		// A blank id gives an empty list without contacting the identity manager.
		if (StringUtils.isNotBlank(userId)) {

			// Resolves the identity manager from the IoC registry on each call; a user who is not
			// found, or has no email, adds nothing.
			IDIFUser user = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser(userId);

			if (user != null && StringUtils.isNotBlank(user.getEmail())) {
				emails.add(user.getEmail());
			}

		}

		return emails;
	}

	@Override
	public List<WorkflowStateActionLog> getWorkflowStateActionLog(StateActionDefinition stateAction, WorkflowAPIInstance workflowAPIInstance) throws DataSetException {

		return WorkflowManager.getWorkflowStateActionLog(stateAction, workflowAPIInstance.getWorkflowInstanceID());
	}

	@Override
	public Map<Long, List<String>> getWorkflowStateActionLogByProfileID(StateActionDefinition stateAction, WorkflowAPIInstance workflowAPIInstance) throws DataSetException {

		// Groups log entries by profile id, keeping each user business id in log order; e.g. logs
		// (5, u1), (5, u2), (7, u3) give {5: [u1, u2], 7: [u3]}. Entries without a profile id or
		// with a blank user id are dropped.
		Map<Long, List<String>> logCacheByProfileID = new HashMap<Long, List<String>>();

		for (WorkflowStateActionLog log : getWorkflowStateActionLog(stateAction, workflowAPIInstance)) {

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

	/**
	 * <p>
	 * Validates if the profile instance provided can be used to execute a specific action.
	 * </p>
	 * 
	 * <p>
	 * <b>Implementation example:</b> In case that we have two profiles for a one action, but the action can be executable only by one profile instance, we'll return <b>false</b> for all profiles instances that already have executed the action.
	 * </p>
	 * 
	 * @param workflowAPIInstance
	 * @param stateAction
	 * @param workflowExecutionContext
	 * @param profile
	 * @return
	 * @throws DataSetException 
	 */
	@Override
	public final boolean haveAllProfileInstancesExecutedAction(WorkflowAPIInstance workflowAPIInstance, StateActionDefinition stateAction, WorkflowExecutionContext workflowExecutionContext,
			ProfileDefinition profile) throws DataSetException {

		// Only self-validating profiles are asked; they receive the user ids that already ran the
		// action under this profile's record id, which is null when none did.
		if (profile instanceof IProfileDefinitionValidator) {

			return ((IProfileDefinitionValidator) profile).haveAllProfileInstancesSelectedTheAction(workflowAPIInstance, workflowExecutionContext, profile, stateAction, getWorkflowStateActionLogByProfileID(stateAction, workflowAPIInstance).get(profile.getProfileRecord().getId()));
		}

		// Profiles without their own validator are always treated as having finished.
		return true;
	}

	@Override
	public WorkflowAPIInstance newInstance(WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {

		// Creation is delegated to WorkflowManager, keyed by this concrete class; the second
		// overload also passes the executeAutoActions flag through.
		return WorkflowManager.getInstance().newWorkflowInstance(getClass(), workflowContext, businessID, validateAuthorization);
	}

	@Override
	public WorkflowAPIInstance newInstance(WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization, boolean executeAutoActions) throws DataSetException,
			WorkflowException, IdentityManagerException, ConfigurationException {

		return WorkflowManager.getInstance().newWorkflowInstance(getClass(), workflowContext, businessID, validateAuthorization, executeAutoActions);
	}

	@Override
	public CaseInsensitiveHashMap<Object> parseParametersForActionExecution(WorkflowAPIInstance workflowAPIInstance, StateActionDefinition stateAction, ActionListItemDefinition actionItem,
			CaseInsensitiveHashMap<Object> parameters) {

		// Returns the parameters unchanged; subclasses may add or alter values.
		return parameters;
	}

	@Override
	public final WorkflowDefinition persistNewVersion() throws DataSetException, WorkflowException {

		// Builds a fresh definition, lets the subclass fill it, then persists what defineWorkflow
		// returns, which may be a different object from the one passed in.
		WorkflowDefinition workflow = new WorkflowDefinition(this);

		workflow = defineWorkflow(workflow);

		workflow.persistToDatabase();

		return workflow;
	}

	@Override
	public void prepareDetailsStageAccess(WorkflowAPIInstance instance, IDIFContext context) throws DataSetException, WorkflowException {
	}

	/**
	 * Validates if the user that executed the workflow action has authorization for the profile context used.
	 * 
	 * @param profile
	 * 
	 * @return
	 * @throws IdentityManagerException
	 * @throws DataSetException
	 * @throws WorkflowException
	 */
	public boolean profileCustomValidator(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, ProfileDefinition profile) throws IdentityManagerException,
			DataSetException, WorkflowException {

		// The default accepts every user; subclasses override it to restrict profiles that have no
		// validator of their own.
		return true;
	}

	@Override
	public void resetActiveDefinition() {
		activeDefinition = null;
	}

	@Override
	public final boolean validateProfile(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, ProfileDefinition profile) throws IdentityManagerException,
			 DataSetException, WorkflowException {

		// A real user passes this step; a virtual-profile user passes only when the context marks
		// it as virtual for this very profile.
		boolean isUserValid = !workflowExecutionContext.isVirtualProfileUser() || workflowExecutionContext.isVirtualProfileUser(profile);

		//Validate if a "logical" instance of user
		if (isUserValid) {

			// Self-validating profiles decide alone, and profileCustomValidator is then skipped.
			if (profile instanceof IProfileDefinitionValidator) {
				return ((IProfileDefinitionValidator) profile).validateProfile(workflowAPIInstance, workflowExecutionContext);
			}

			return profileCustomValidator(workflowAPIInstance, workflowExecutionContext, profile);
		}

		return false;
	}
}
