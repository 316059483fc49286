package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;

/**
 * Stand-in for the framework's session: attributes in a map, logged while it has a user, in the
 * default language.
 */
public class DIFSession implements IDIFSession {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private final String sessionID = UUID.randomUUID().toString();

	private DIFUserInSession user;

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public String getLanguage() {
		return DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
	}

	public String getSessionID() {
		return sessionID;
	}

	public DIFUserInSession getUser() {
		return user;
	}

	public boolean isLogged() {
		return user != null;
	}

	public void setUser(DIFUserInSession user) {
		this.user = user;
	}
}
