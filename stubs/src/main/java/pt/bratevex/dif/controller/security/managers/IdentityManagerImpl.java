package pt.bratevex.dif.controller.security.managers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Stand-in for the framework's identity manager, in memory. The users come from a class path
 * properties file (the setting "dif.identity.file", by default "dif-identity.properties"), one
 * line a user: "ID = name; e-mail; group, group, ...".
 */
public class IdentityManagerImpl implements IIdentityManager {

	private final Map<String, DIFUserImpl> users = new LinkedHashMap<String, DIFUserImpl>();

	public IdentityManagerImpl() throws Exception {
		Properties lines = new Properties();
		try (InputStream stream = getClass().getClassLoader().getResourceAsStream(System.getProperty("dif.identity.file", "dif-identity.properties"))) {
			lines.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
		for (String id : lines.stringPropertyNames()) {
			String[] fields = lines.getProperty(id).split(";");
			DIFUserImpl user = new DIFUserImpl();
			user.setID(id);
			user.setName(fields[0].trim());
			user.setEmail(fields[1].trim());
			for (String group : fields[2].split(",")) {
				user.addTempGroup(group.trim());
			}
			users.put(id, user);
		}
	}

	public Map<String, IDIFUser> getGroupUsers(String groupID) throws IdentityManagerException {
		Map<String, IDIFUser> groupUsers = new LinkedHashMap<String, IDIFUser>();
		for (DIFUserImpl user : users.values()) {
			if (user.getGroupIDs().contains(groupID)) {
				groupUsers.put(user.getID(), user);
			}
		}
		return groupUsers;
	}

	public IDIFUser getUser(String userID) throws IdentityManagerException {
		return users.get(userID);
	}

	public Set<String> getUserIDsInGroup(String groupID) throws IdentityManagerException {
		return getGroupUsers(groupID).keySet();
	}
}
