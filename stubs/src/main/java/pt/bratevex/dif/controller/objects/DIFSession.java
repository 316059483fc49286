package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Stand-in for the framework's session: attributes in a map, logged while it has a user.
 */
public class DIFSession implements IDIFSession {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private String language = "en";

	private final String sessionID = UUID.randomUUID().toString();

	private DIFUserInSession user;

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public String getLanguage() {
		return language;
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

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setUser(DIFUserInSession user) {
		this.user = user;
	}
}
