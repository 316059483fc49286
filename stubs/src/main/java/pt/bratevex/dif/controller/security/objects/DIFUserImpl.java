package pt.bratevex.dif.controller.security.objects;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the framework's user: its data and its groups, the first one being its profile.
 */
public class DIFUserImpl implements IDIFUser {

	private String email;

	private final Set<String> groupIDs = new LinkedHashSet<String>();

	private String id;

	private String name;

	private String password;

	/**
	 * A group for this user's life only, not stored.
	 */
	public void addTempGroup(String groupID) {
		groupIDs.add(groupID);
	}

	public String getEmail() {
		return email;
	}

	public Set<String> getGroupIDs() {
		return groupIDs;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProfileID() {
		return groupIDs.isEmpty() ? null : groupIDs.iterator().next();
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
