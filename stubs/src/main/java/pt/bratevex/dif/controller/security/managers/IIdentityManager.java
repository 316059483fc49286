package pt.bratevex.dif.controller.security.managers;

import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Stand-in for the framework's identity manager: users and groups.
 */
public interface IIdentityManager {

	/**
	 * The users of the group, by ID.
	 */
	Map<String, IDIFUser> getGroupUsers(String groupID) throws IdentityManagerException;

	IDIFUser getUser(String userID) throws IdentityManagerException;

	Set<String> getUserIDsInGroup(String groupID) throws IdentityManagerException;
}
