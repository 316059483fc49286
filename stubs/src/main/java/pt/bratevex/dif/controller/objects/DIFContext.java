package pt.bratevex.dif.controller.objects;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Stand-in for the framework's request context: a plain holder of the request and the session; its
 * language is the session's. The context of the current thread is the last one made or set on it.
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

	private final IDIFRequest request = new DIFRequest();

	private final IDIFSession session;

	public DIFContext() {
		this(new DIFSession());
	}

	public DIFContext(IDIFSession session) {
		this.session = session;
		currentContext.set(this);
	}

	public String getLanguage() {
		return session.getLanguage();
	}

	public IDIFRequest getRequest() {
		return request;
	}

	public IDIFSession getSession() {
		return session;
	}
}
