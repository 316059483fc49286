/*
 * Before dispatch, signs in a workflow virtual user when nobody is logged in and the request
 * carries a non-blank wfHash parameter. The hash and the optional workflowInstanceId parameter go
 * to WorkflowVirtualUser.getVirtualUserFromHash, and the returned user is placed on the session. A
 * session that is already logged in is never replaced; only a debug message is written.
 */
package pt.bratevex.dif.workflow.controller;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.controller.BusinessFlowException;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.definition.WorkflowVirtualUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID(WorkflowDIFInterceptorBeforeDispatch.ID)
public class WorkflowDIFInterceptorBeforeDispatch implements IDIFInterceptorDispatcher {
	
	/**
	 * Serves as the IoC binding value, so other code can refer to this interceptor by the
	 * constant.
	 */
	public static final String	ID	= "WorkflowDIFInterceptorBeforeDispatch";

	@Override
	public void dispatchBefore(IDIFContext context) throws BusinessFlowException, ControllerException, ConfigurationException {
		
		if (context.getSession().isLogged()) {
			DIFLogger.getLogger().debug("Cannot authenticate virtual workflow user. There is already a user authenticated.");
		} else {
			String hash = StringUtils.toStringOrNull(context.getRequest().getParameter("wfHash"));
			// May be null; it is passed on unchanged.
			String workflowInstanceId = StringUtils.toStringOrNull(context.getRequest().getParameter("workflowInstanceId"));
			
			if (StringUtils.isNotBlank(hash)) {
				WorkflowVirtualUser virtualUser = WorkflowVirtualUser.getVirtualUserFromHash(hash, workflowInstanceId, context);

				// The returned user is stored without a null check.
				context.getSession().setUser(virtualUser);
			}
		}
		
	}

}
