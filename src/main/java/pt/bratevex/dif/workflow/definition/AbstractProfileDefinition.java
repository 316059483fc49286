/*
 * Base for profile definitions written as classes. It builds a ProfileDefinition from the given
 * name, group and business IDs, with null as the first argument. It decides whether every profile
 * instance has chosen an action. Its profile ID comes from the class's IoCBindingID value, or the
 * simple class name when that is absent. A static helper turns a group's users into profile
 * instance entries. setWorkflow attaches the owning workflow after construction.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

public abstract class AbstractProfileDefinition extends ProfileDefinition implements IProfileDefinitionValidator {
	
	/**
	 * Default constructor
	 * @param name
	 * @param groupID
	 * @param profileBusinessID
	 * @param profileBusinessIDParams
	 */
	public AbstractProfileDefinition(String name, String groupID, String profileBusinessID, String profileBusinessIDParams) {
		super(null, name, groupID, profileBusinessID, profileBusinessIDParams);
	}
	
	public static String getWorkflowProfileID(Class<? extends AbstractProfileDefinition> clazz) {
		
		IoCBindingID annotation = clazz.getAnnotation(IoCBindingID.class);
		
		if (annotation != null) {
			return annotation.value();
		} else {
			return clazz.getSimpleName();
		}
	}
	
	public static List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> getInstancesInfoBasedOnGroupId(ProfileDefinition profileDefinition, String groupId) throws IdentityManagerException {
		
		// Users come from the IIdentityManager bound in the IoC registry. Only the map's values
		// are used; its keys are ignored.
		Map<String, IDIFUser> targetUsers  = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getGroupUsers(groupId);
		List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> list = new ArrayList<>();
		
		for (IDIFUser value : targetUsers.values()) {
			// Users with a blank email are skipped, so a group where nobody has an email yields an
			// empty list.
			if (StringUtils.isNotBlank(value.getEmail())) {
				WorkflowProfileInstanceInfo info = new WorkflowProfileInstanceInfo(profileDefinition);
				// The display name falls back to the user ID when the name is null.
				info.setBusinessProfileInstanceName(StringUtils.nvl(value.getName(), value.getID()));
				info.setEmail(value.getEmail());
				info.setHasUser(true);
				
				list.add(info);
			}
		}
		
		return list;
	}
	
	public String getWorkflowProfileID() {
		return getWorkflowProfileID(this.getClass());
	}
	
	@Override
	public boolean haveAllProfileInstancesSelectedTheAction(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowContext, ProfileDefinition profile, StateActionDefinition stateAction, List<String> actionLog) {
		
		List<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> instanceList = getInstancesInfo(workflowAPIInstance, workflowContext, profile);
		
		// With no instances there is nothing to wait for, so the check passes.
		if (instanceList == null || instanceList.isEmpty()) {
			return true;
		} else if (actionLog == null || actionLog.isEmpty()) {
			return false;
		} else {					
			Iterator<WorkflowProfileInstanceInfo<? extends IBeanAttributes>> iterator = instanceList.iterator();
			boolean hasAll = true;
			
			// The loop stops at the first instance whose business ID is not in the log. Blank IDs
			// are ignored, so if every ID is blank the result is true. For example, with instances
			// A and B, a log of [A] gives false and [A, B] gives true.
			while (hasAll && iterator.hasNext()) {
				String businessID = iterator.next().getBusinessProfileInstanceID();
				if (StringUtils.isNotBlank(businessID)) {
					hasAll = hasAll && actionLog.contains(businessID);		
				}
			}
		
			return hasAll;
		}
	}

	/**
	 * Assigns the inherited workflow field after construction.
	 */
	public void setWorkflow(WorkflowDefinition workflowDefinition) {
		this.workflow = workflowDefinition;
	}
}
