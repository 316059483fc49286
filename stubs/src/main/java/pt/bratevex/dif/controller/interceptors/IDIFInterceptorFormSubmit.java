package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Stand-in for the framework's interceptor called before and after a form is submitted.
 */
public interface IDIFInterceptorFormSubmit {

	void doAfterSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws Exception;

	void doBeforeSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws ConfigurationException;
}
