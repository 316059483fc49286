package pt.bratevex.dif.controller.interfaces;

/**
 * Stand-in for the framework's request context.
 */
public interface IDIFContext {

	String getLanguage();

	IDIFRequest getRequest();

	IDIFSession getSession();
}
