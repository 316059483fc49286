package pt.bratevex.dif.controller.objects;

import java.util.Set;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Stand-in for the framework's logged user of a session: the user it was logged in as.
 */
public class DIFUserInSession implements IDIFUser {

	private final IDIFUser user;

	public DIFUserInSession(IDIFUser user, String password) {
		this.user = user;
	}

	public String getEmail() {
		return user.getEmail();
	}

	public Set<String> getGroupIDs() throws IdentityManagerException {
		return user.getGroupIDs();
	}

	public String getID() {
		return user.getID();
	}

	public String getName() {
		return user.getName();
	}

	public String getProfileID() {
		return user.getProfileID();
	}
}
