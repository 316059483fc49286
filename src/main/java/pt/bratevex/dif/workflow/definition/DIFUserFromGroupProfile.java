/*
 * Grants a workflow profile to users who belong to one configured group, checking membership
 * against each user's group IDs. getInstanceInfo builds a single profile instance from the
 * context's current user, while getInstancesInfo lists the members of the group fetched from the
 * identity manager registered in the IoC registry. Both fill the same fields: the user ID as
 * business profile ID, the user wrapped as bean attributes, the e-mail and the has-user flag. The
 * group ID read through getProfileRecord is the state every method shares, and validateProfile
 * treats a blank group as open to any context.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.utils.BeanAttributesWrapperForPojo;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * {@link ProfileDefinition} to be used when a {@link StateActionDefinition} can only
 * be assign to {@link IDIFUser} from a existing group
 *
 */
public class DIFUserFromGroupProfile extends AbstractProfileDefinition {

	public DIFUserFromGroupProfile(String name, String groupID) {
		super(name, groupID, null, null);
	}

	@Override
	public String getBusinessID(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext,
			ProfileDefinition profile) {
		// The business ID is just the current user's ID, so each user forms its own profile
		// instance.
		return workflowContext.getUserID();
	}

	@Override
	public WorkflowProfileInstanceInfo<? extends IBeanAttributes> getInstanceInfo(WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext workflowContext, ProfileDefinition profile) {
		// Stays null when there is no user or the user is not in the group, so callers receive
		// null rather than an empty info object.
		WorkflowProfileInstanceInfo<BeanAttributesWrapperForPojo> result = null;
		IDIFUser user = workflowContext.getUser();

		try {
			// For a user whose group IDs are [A, B] and a profile group of B, an instance is
			// built; with a profile group of C the result stays null.
			if (user != null && user.getGroupIDs().contains(getProfileRecord().getGroupId())) {
				result = new WorkflowProfileInstanceInfo<BeanAttributesWrapperForPojo>(profile);

				result.setBusinessProfileInstanceID(user.getID());
				result.setBusinessProfileInstance(new BeanAttributesWrapperForPojo(user));
				result.setEmail(user.getEmail());
				result.setHasUser(true);
			}
		} catch (IdentityManagerException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getInstancesInfo(WorkflowAPIInstance workflowAPIInstance,
			WorkflowExecutionContext workflowContext, ProfileDefinition profile) {
		// Null when no group is configured, and an empty list when the group yields no qualifying
		// members.
		List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> results = null;

		if (StringUtils.isNotBlank(getProfileRecord().getGroupId())) {
			results = new ArrayList<WorkflowProfileInstanceInfo<? extends IBeanAttributes>>();
			IIdentityManager identityManager = DIFIoCRegistry.getRegistry().
					getImplementation(IIdentityManager.class);

			try {
				// getGroupUsers returns a map whose values are the users, and the check below
				// drops any user whose own group list does not include the profile group.
				for (IDIFUser user : identityManager.getGroupUsers(getProfileRecord().getGroupId()).values()) {
					if (user != null && user.getGroupIDs().contains(getProfileRecord().getGroupId())) {
						WorkflowProfileInstanceInfo<BeanAttributesWrapperForPojo> result = new WorkflowProfileInstanceInfo<BeanAttributesWrapperForPojo>(profile);

						result.setBusinessProfileInstanceID(user.getID());
						result.setBusinessProfileInstance(new BeanAttributesWrapperForPojo(user));
						result.setEmail(user.getEmail());
						result.setHasUser(true);

						results.add(result);
					}
				}
			} catch (IdentityManagerException e) {
				// If the lookup fails part-way, the list keeps the users added before the
				// exception and is still returned.
				e.printStackTrace();
			}
		}

		return results;
	}

	@Override
	public boolean validateProfile(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext)
			throws IdentityManagerException, DataSetException, WorkflowException {
		// The API instance plays no part; the check depends on the execution context alone.
		return validateProfile(workflowExecutionContext);
	}

	@Override
	public boolean validateProfile(WorkflowExecutionContext workflowExecutionContext)
			throws IdentityManagerException, DataSetException, WorkflowException {
		// A blank group ID accepts every context, even one without a user; otherwise the context
		// user must exist and list the group among its group IDs.
		return StringUtils.isBlank(getProfileRecord().getGroupId()) ||
				(workflowExecutionContext.getUser() != null &&
				workflowExecutionContext.getUser().getGroupIDs().contains(getProfileRecord().getGroupId()));
	}

}
