package pt.bratevex.dif.controller.interceptors;

/**
 * Stand-in for the framework's dispatch interceptor.
 */
public interface IDIFInterceptorDispatcher extends IDIFInterceptorBeforeDispatch {

}
