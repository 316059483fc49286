package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Stand-in for the framework's request context.
 */
public interface IDIFContext {

	/**
	 * A message for the user about the result of the request.
	 */
	void addResultMessage(String type, String title, String description, boolean popup, boolean keepOnRedirect);

	String getLanguage();

	/**
	 * The request of the page, when this one is an inner request of it (null otherwise).
	 */
	IDIFRequest getMainRequest();

	IDIFResponse getMainResponse();

	IDIFRequest getRequest();

	IDIFSession getSession();

	IStage getStageInstance();

	void redirectTo(String stageID, String parameters);
}
