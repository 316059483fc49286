package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

/**
 * Stand-in for the framework's request: its parameters by name.
 */
public interface IDIFRequest {

	void addParameter(String name, Object value);

	Object getParameter(String name);

	Map<String, Object> getParameters();
}
