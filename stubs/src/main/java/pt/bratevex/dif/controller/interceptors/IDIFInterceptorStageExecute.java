package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;

/**
 * Stand-in for the framework's interceptor called after a stage handled a form submit.
 */
public interface IDIFInterceptorStageExecute {

	void doAfterSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws Exception;
}
