package pt.bratevex.dif.controller.objects;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;

/**
 * Stand-in for the framework's request context: a plain holder of the request and the language.
 */
public class DIFContext implements IDIFContext {

	private String language = "en";

	private final IDIFRequest request = new DIFRequest();

	public String getLanguage() {
		return language;
	}

	public IDIFRequest getRequest() {
		return request;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
