package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;

/**
 * Stand-in for the framework's request: parameters (names lower-cased, as the host does) and
 * attributes in maps, kept as sent. It is a page request: no REST action, no stage named in it.
 */
public class DIFRequest implements IDIFRequest {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void addParameter(String name, Object value) {
		parameters.put(name.toLowerCase(), value);
	}

	public void clearFormSubmitParameters() {
		parameters.keySet().removeIf(name -> name.startsWith("_formsubmit"));
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public Object getParameterRawValue(String name) {
		return getParameter(name);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public RESTAction getRestAction() {
		return null;
	}

	public String getStage() {
		return null;
	}
}
