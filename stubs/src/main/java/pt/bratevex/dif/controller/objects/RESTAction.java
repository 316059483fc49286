package pt.bratevex.dif.controller.objects;

/**
 * Stand-in for the framework's REST actions of a request.
 */
public enum RESTAction {
	DELETE, GET, POST, PUT
}
