package pt.bratevex.dif.controller.objects;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;

/**
 * Stand-in for the framework's request: parameters kept in a map, names lower-cased as the host
 * does.
 */
public class DIFRequest implements IDIFRequest {

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public void addParameter(String name, Object value) {
		parameters.put(name.toLowerCase(), value);
	}

	public Object getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
