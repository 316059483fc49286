package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;

/**
 * Stand-in for the framework's request: its parameters by name, attributes, stage and REST action.
 */
public interface IDIFRequest {

	void addAttribute(String name, Object value);

	void addParameter(String name, Object value);

	/**
	 * Removes the parameters of a submitted form.
	 */
	void clearFormSubmitParameters();

	Object getAttribute(String name);

	Object getParameter(String name);

	/**
	 * The parameter as it was sent, before any sanitizing.
	 */
	Object getParameterRawValue(String name);

	Map<String, Object> getParameters();

	RESTAction getRestAction();

	String getStage();
}
