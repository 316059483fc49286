package pt.bratevex.dif.workflow.definition;

import java.util.Collections;
import java.util.List;

import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Resolves, for a profile, who the current user is in business terms and whether they hold that
 * profile.
 */
public interface IProfileDefinitionValidator {

	/**
	 * Obtain the business ID associated with the given profile, user and workflow context
	 * @param workflowAPIInstance the workflow API instance handling the operation
	 * @param workflowContext the workflow execution context
	 * @param profile the profile being checked
	 * @return a string identifying the user which can be used to refer to the user across different workflows
	 */
	public String getBusinessID(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext,
			ProfileDefinition profile);

	/**
	 * Obtain the {@link WorkflowProfileInstanceInfo} for the given user
	 * @param workflowAPIInstance the workflow API instance handling the operation
	 * @param workflowContext the workflow execution context
	 * @param profile the profile being checked
	 * @return {@link WorkflowProfileInstanceInfo} of the given user
	 */
	public WorkflowProfileInstanceInfo<? extends IBeanAttributes> getInstanceInfo(
			WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext,
			ProfileDefinition profile);

	/**
	 * Obtain all {@link WorkflowProfileInstanceInfo} for the given user for each one of its business ID entries
	 * @param workflowAPIInstance the workflow API instance handling the operation
	 * @param workflowContext the workflow execution context
	 * @param profile the profile being checked
	 * @return a {@link List} of {@link WorkflowProfileInstanceInfo} for each entry on the user business ID
	 */
	public List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getInstancesInfo(
			WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext,
			ProfileDefinition profile);

	/**
	 * Gets a list of profile IDs that are able to share a Business ID, thus they are also able to transition a 
	 * workflow as a multi profile
	 * @return List with the IDs of the profiles sharing a Business ID
	 */
	public default List<String> getProfilesWithSharedBusinessID() {
		// By default no other profile shares this profile's business ID, so there is no
		// multi-profile transition unless overridden.
		return Collections.emptyList();
	}

	/**
	 * Check if all the profile instances available have selected at least one of the available actions
	 * @param workflowAPIInstance the workflow API instance handling the operation
	 * @param workflowContext the workflow execution context
	 * @param profile the profile being checked
	 * @param stateAction the state action to check against
	 * @param selectedActionIDs available action IDs to check against
	 * @return true if all profile instances have selected at least one of the actions in <code>selectedActionIDs</code>,
	 *  false otherwise
	 */
	public boolean haveAllProfileInstancesSelectedTheAction(WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext workflowContext, ProfileDefinition profile, StateActionDefinition stateAction,
			List<String> selectedActionIDs);

	/**
	 * Validate if a given user is associated with a specific profile
	 * @param workflowAPIInstance the workflow API instance handling the operation
	 * @param workflowContext the workflow execution context
	 * @return true if the user is the associated with the profile, false otherwise
	 */
	public boolean validateProfile(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext)
			throws IdentityManagerException,DataSetException, WorkflowException;

	/**
	 * Same membership check as the overload above, using only the execution context.
	 */
	public boolean validateProfile(WorkflowExecutionContext workflowContext)
			throws IdentityManagerException,DataSetException, WorkflowException;

}
