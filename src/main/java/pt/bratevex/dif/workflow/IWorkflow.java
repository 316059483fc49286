/*
 * Contract that every workflow implements. It exposes the workflow's identity, definitions and
 * versions, creates instances, and answers profile and permission questions. It also offers hooks
 * for customizing forms, directory items, mails and action parameters. Many members are defaults
 * that return their input unchanged, null or false, so an implementation overrides only the hooks
 * it needs. Definition lookups and profile validation stay abstract, and AbstractWorkflow supplies
 * the shared base for them.
 */
package pt.bratevex.dif.workflow;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.definitions.ITreeItemDefinition;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.workflow.definition.AbstractProfileDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowFormToRender;
import pt.bratevex.dif.workflow.definition.WorkflowProfileInstanceInfo;
import pt.bratevex.dif.workflow.definition.WorkflowStageFormDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

public interface IWorkflow {

	public void afterExecuteActions(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, Map<String, Object> params);

	/**
	 * Defaults to false; implementations return true to always allow the given stage form in the
	 * directory.
	 */
	public default boolean alwaysAllowFormInDirectory(WorkflowAPIInstance workflowInstance,
			WorkflowStageFormDefinition stageForm) throws DataSetException, WorkflowException {
		return false;
	}

	/**
	 * Decides whether the context's user may start a new instance for businessID.
	 */
	public boolean canCreateNewInstance(WorkflowExecutionContext workflowContext, String businessID) throws WorkflowException, IdentityManagerException, DataSetException;

	/**
	 * Freezing and unfreezing are refused unless an implementation overrides these two methods.
	 */
	default boolean canFreezeWorkflowInstance(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext) {

		return false;
	}

	default boolean canUnfreezeWorkflowInstance(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext) {

		return false;
	}

	/**
	 * Returns the item as given; override to adjust how a stage appears in the directory.
	 */
	public default ITreeItemDefinition customizeStageDirectoryItem(WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext workflowContext, ITreeItemDefinition item) throws DataSetException,
			WorkflowException, ConfigurationException, IdentityManagerException {
		return item;
	}

	/**
	 * Passes the form through unchanged by default.
	 */
	public default WorkflowFormToRender customizeWorkflowFormToRender(WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext workflowContext, WorkflowFormToRender form) throws DataSetException,
			WorkflowException, ConfigurationException, IdentityManagerException {
		return form;
	}

	/**
	 * Return the active definition to be used in this framework's instance.
	 * 
	 * @return active definition that must be used
	 * @throws DataSetException 
	 * @throws WorkflowException 
	 * @throws ConfigurationException 
	 */
	WorkflowDefinition getActiveDefinition() throws DataSetException, WorkflowException, ConfigurationException;

	/**
	 * Like getActiveDefinition, but goes through a refreshed cache.
	 */
	WorkflowDefinition getActiveDefinitionRefreshCache() throws DataSetException, WorkflowException, ConfigurationException;

	String getApplicationID();

	String getBusinessIDParam();

	String getBusinessId() throws DataSetException, WorkflowException;

	IBeanAttributes getBusinessObject(String businessID) throws DataSetException, WorkflowException;

	CaseInsensitiveHashMap<Object> getContextParameters(WorkflowAPIInstance workflowAPIInstance);

	CaseInsensitiveHashMap<Object> getContextParameters(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext);

	/**
	 * The business version used in AbstractWorkflow's fallback version string, e.g. 3 gives "v3".
	 */
	Long getCurrentBusinessVersion();

	String getCurrentVersionString() throws WorkflowException, DataSetException, ConfigurationException;

	WorkflowDefinition getDefinition(Long businessVersion, Long version) throws WorkflowException, DataSetException, ConfigurationException;

	/**
	 * A null description and a null direct-access URL mean that none is provided.
	 */
	default String getDescription(){
		return null;
	}

	default String getDirectAccessURL(){
		return null;
	}

	List<FlowDescriptor> getFlows();

	StateDefinition getInitialState() throws WorkflowException, DataSetException, ConfigurationException;

	/**
	 * The default supplies no mail definition for a new conversation message.
	 */
	public default ConversationMessageMailDefinition getMailForNewConversationMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String details, String userBusinessID, String userBusinessDescription) {

		return null;
	}

	/**
	 * The default supplies no mail definition for an uploaded file.
	 */
	public default FileUploadMailDefinition getMailForNewFileUpload(IDIFContext context, FileBundleInstanceFile fileBundleInstanceFile, String userID) {

		return null;
	}

	String getName();

	/**
	 * Falls back to the untranslated name.
	 */
	default String getNameTranslated() {
		return getName();
	}

	/**
	 * Profiles keyed by the id AbstractProfileDefinition derives from each profile class;
	 * AbstractWorkflow looks profiles up by that key.
	 */
	Map<String, AbstractProfileDefinition> getProfileDefinitions();

	AbstractProfileDefinition getProfileImplementation(Class<? extends AbstractProfileDefinition> clazz, WorkflowDefinition workflowDefinition);

	List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getProfileInstancesInfo(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext, ProfileDefinition profile)
			throws IdentityManagerException;

	List<RuleGroupDescriptor> getRulesGroups();

	List<String> getUserEmails(WorkflowAPIInstance workflowAPIInstance, String userId) throws IdentityManagerException;

	List<WorkflowStateActionLog> getWorkflowStateActionLog(StateActionDefinition stateAction, WorkflowAPIInstance workflowAPIInstance) throws DataSetException;

	/**
	 * Maps profile record ids to the user business ids that already executed the action.
	 */
	Map<Long, List<String>> getWorkflowStateActionLogByProfileID(StateActionDefinition stateAction, WorkflowAPIInstance workflowAPIInstance) throws DataSetException;

	/**
	 * Validates if the profile instance provided can be used to execute a
	 * specific action.
	 * 
	 * <p>
	 * <b>Implementation example:</b> In case that we have two profiles for a one
	 * action, but the action can be executable only by one profile instance,
	 * we'll return <b>false</b> for all profiles instances that already have
	 * executed the action.
	 * </p>
	 * 
	 * @param workflowAPIInstance
	 * @param stateAction
	 * @param workflowExecutionContext
	 * @param profile
	 * 
	 * @return
	 * @throws DataSetException 
	 */
	boolean haveAllProfileInstancesExecutedAction(WorkflowAPIInstance workflowAPIInstance, StateActionDefinition stateAction, WorkflowExecutionContext workflowExecutionContext, ProfileDefinition profile) throws DataSetException;

	/**
	 * True only when the instance and context both exist, the context has a user, and that user's
	 * group ids include "Administrators"; an identity-manager failure is printed and yields false.
	 */
	default boolean isAdministrator(WorkflowAPIInstance instance, WorkflowExecutionContext context) {
		try {
			if (instance != null && context != null && context.getUser() != null) {
				return context.getUser().getGroupIDs().contains("Administrators");
			}
		} catch (IdentityManagerException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The four-argument form also passes an executeAutoActions flag through.
	 */
	WorkflowAPIInstance newInstance(WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization) throws DataSetException, WorkflowException, IdentityManagerException,
			ConfigurationException;

	WorkflowAPIInstance newInstance(WorkflowExecutionContext workflowContext, String businessID, boolean validateAuthorization, boolean executeAutoActions) throws DataSetException,
			WorkflowException, IdentityManagerException, ConfigurationException;

	/**
	 * Defaults to false; implementations return true to opt in.
	 */
	default boolean notifySelfOnWorkflowEmails(){
		return false;
	}

	/**
	 * Lets an implementation alter or replace an outgoing mail; the default returns it untouched.
	 */
	default MailAction parseEmailToSend(WorkflowAPIInstance workflowInstance, WorkflowExecutionContext workflowContext, MailAction mail) throws DataSetException, WorkflowException {
		return mail;
	}

	/**
	 * Method allowing the workflow definition to add aditional values to the
	 * parameters used when executing an action
	 * 
	 * @param workflowAPIInstance
	 * @param stateAction
	 * @param actionItem
	 * @param parameters
	 * @return
	 */
	CaseInsensitiveHashMap<Object> parseParametersForActionExecution(WorkflowAPIInstance workflowAPIInstance, StateActionDefinition stateAction, ActionListItemDefinition actionItem,
			CaseInsensitiveHashMap<Object> parameters);

	/**
	 * Persists a new workflow version for the implementation
	 * 
	 * @return
	 * @throws DataSetException
	 * @throws WorkflowException
	 */
	WorkflowDefinition persistNewVersion() throws DataSetException, WorkflowException;

	/**
	 * Hook invoked for details-stage access; AbstractWorkflow leaves it empty.
	 */
	public void prepareDetailsStageAccess(WorkflowAPIInstance instance, IDIFContext context) throws DataSetException,
			WorkflowException;

	/**
	 * Clears any cached active definition, so the next getActiveDefinition call looks it up again.
	 */
	void resetActiveDefinition();

	/**
	 * Returns the forms list unchanged; override to filter or reorder the forms.
	 */
	public default List<WorkflowFormToRender> validateFormDirectory(WorkflowAPIInstance workflowInstance,
			List<WorkflowFormToRender> forms, IDIFContext context) throws DataSetException,
			ConfigurationException, WorkflowException, IdentityManagerException {
		return forms;
	}

	/**
	 * Validates if the user that executed the workflow action has authorization
	 * for the profile context used.
	 * 
	 * @param workflowAPIInstance
	 * @param workflowExecutionContext
	 * @param profile
	 * 
	 * @return
	 * @throws IdentityManagerException
	 * @throws WorkflowException
	 * @throws DataSetException
	 */
	boolean validateProfile(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, ProfileDefinition profile) throws IdentityManagerException, DataSetException,
			 WorkflowException;

}
