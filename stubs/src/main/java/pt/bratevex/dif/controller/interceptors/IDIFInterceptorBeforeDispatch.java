package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.controller.BusinessFlowException;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Stand-in for the framework's interceptor called before a request is dispatched to its stage.
 */
public interface IDIFInterceptorBeforeDispatch {

	void dispatchBefore(IDIFContext context) throws BusinessFlowException, ControllerException, ConfigurationException;
}
