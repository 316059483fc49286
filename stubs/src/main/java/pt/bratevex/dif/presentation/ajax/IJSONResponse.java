package pt.bratevex.dif.presentation.ajax;

/**
 * Stand-in for the framework's AJAX response: what the host writes back to the browser.
 */
public interface IJSONResponse {

	String toJSONString();
}
