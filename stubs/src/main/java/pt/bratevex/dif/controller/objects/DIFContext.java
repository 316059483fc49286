package pt.bratevex.dif.controller.objects;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Stand-in for the framework's request context: a plain holder of the request, the session and
 * the stage that the host runs (there is no main request: each context is a page request); its
 * language is the session's. It keeps the result messages and the redirect for the host. The
 * context of the current thread is the last one made on it.
 */
public class DIFContext implements IDIFContext {

	private static final ThreadLocal<IDIFContext> currentContext = new ThreadLocal<IDIFContext>();

	public static IDIFContext getContextforCurrentThread() {
		return currentContext.get();
	}

	/**
	 * A context with a session and no logged user, for work the system does on its own.
	 */
	public static IDIFContext getSystemContext(boolean forCurrentThread) {
		DIFContext context = new DIFContext(new DIFSession());
		if (forCurrentThread) {
			currentContext.set(context);
		}
		return context;
	}

	private String redirect;

	private final IDIFRequest request = new DIFRequest();

	private final List<String> resultMessages = new ArrayList<String>();

	private final IDIFSession session;

	private IStage stageInstance;

	public DIFContext() {
		this(new DIFSession());
	}

	public DIFContext(IDIFSession session) {
		this.session = session;
		currentContext.set(this);
	}

	public void addResultMessage(String type, String title, String description, boolean popup, boolean keepOnRedirect) {
		resultMessages.add(type + ": " + title + ": " + description);
	}

	public String getLanguage() {
		return session.getLanguage();
	}

	public IDIFRequest getMainRequest() {
		return null;
	}

	public IDIFResponse getMainResponse() {
		return null;
	}

	/**
	 * Where redirectTo sent the user: "stageID?parameters".
	 */
	public String getRedirect() {
		return redirect;
	}

	public IDIFRequest getRequest() {
		return request;
	}

	/**
	 * The result messages, each as "type: title: description".
	 */
	public List<String> getResultMessages() {
		return resultMessages;
	}

	public IDIFSession getSession() {
		return session;
	}

	public IStage getStageInstance() {
		return stageInstance;
	}

	public void redirectTo(String stageID, String parameters) {
		redirect = stageID + "?" + parameters;
	}

	public void setStageInstance(IStage stageInstance) {
		this.stageInstance = stageInstance;
	}
}
