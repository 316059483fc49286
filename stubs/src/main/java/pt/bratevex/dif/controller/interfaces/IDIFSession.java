package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.controller.objects.DIFUserInSession;

/**
 * Stand-in for the framework's session: its attributes and its logged user.
 */
public interface IDIFSession {

	void addAttribute(String name, Object value);

	Object getAttribute(String name);

	String getLanguage();

	String getSessionID();

	DIFUserInSession getUser();

	boolean isLogged();

	void setUser(DIFUserInSession user);
}
