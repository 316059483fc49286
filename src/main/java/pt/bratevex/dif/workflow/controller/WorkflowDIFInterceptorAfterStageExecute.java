/*
 * Runs after a form submit and reads the workflow's hidden fields from the request. If validation
 * passed and the request carries an encrypted instance ID and state action ID, it decrypts both
 * and loads the instance. It then runs the matching available action with the submitted
 * justification and its translation. Separately, a non-blank redirect parameter is decrypted.
 * Unless the main request or response already targets the workflow instance stage, the form
 * parameters are cleared and the user is redirected there.
 */
package pt.bratevex.dif.workflow.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorStageExecute;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowConstants;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("WorkflowDIFInterceptorAfterStageExecute")
public class WorkflowDIFInterceptorAfterStageExecute implements IDIFInterceptorStageExecute {

	@Override
	public void doAfterSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws Exception {
		Map<String, Object> params = context.getRequest().getParameters();
		
		// The instance and state action IDs arrive encrypted and are decrypted only after the
		// checks below.
		String	workflowInstanceID = StringUtils.toStringOrNull(params.get("_formsubmitworkflowinstanceid"));
		String	workflowStateActionID = StringUtils.toStringOrNull(params.get("_formsubmitworkflowstateactionid"));
		String	redirectToWorkflowInstance = StringUtils.toStringOrNull(params.get("redirecttoworkflowinstance"));
		String	workflowActionJustification = StringUtils.toStringOrNull(params.get(WorkflowConstants.FORM_SUBMIT_WORKFLOW_STAGE_JUSTIFICATION));
		String	workflowActionJustificationTranslation = StringUtils.toStringOrNull(params.get(WorkflowConstants.FORM_SUBMIT_WORKFLOW_STAGE_JUSTIFICATION_TRANSLATION));

		// A submit with parameter errors never advances the workflow. An instance ID without a
		// state action ID runs nothing either.
		if (!parameterErrors.hasErrors() && StringUtils.isNotBlank(workflowInstanceID)) {

			workflowInstanceID = DIFEncryptator.getEncryptator().decrypt(workflowInstanceID);

			if (StringUtils.isNotBlank(workflowStateActionID)) {
				workflowStateActionID = DIFEncryptator.getEncryptator().decrypt(workflowStateActionID);

				// Long.parseLong throws NumberFormatException if the decrypted text is not a
				// number.
				WorkflowAPIInstance workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(Long.parseLong(workflowInstanceID), context);
				if (workflowInstance != null) {
					AvailableStateAction	availableStateAction = null;
					
					try {
						availableStateAction = workflowInstance.getAvailableAction(new WorkflowExecutionContext(context), workflowStateActionID);
					} catch (Throwable e) {
						throw new Exception(e);
					}
					// When no matching action is returned, nothing runs and no error is raised.
					if (availableStateAction != null) {
						StateActionDefinition	action = availableStateAction.getStateActionDefinition();

						try {
							action.execute(workflowInstance, new WorkflowExecutionContext(context), workflowActionJustification, workflowActionJustificationTranslation, null);
						} catch (Throwable e) {
							throw new Exception(e);
						}
						
					}
				}
			}
		}
		
		// This runs whether or not the submit had errors or an action was executed.
		if (StringUtils.isNotBlank(redirectToWorkflowInstance)) {
			// The variable is reused and now holds the redirect target instead of the submitted
			// instance ID.
			workflowInstanceID = DIFEncryptator.getEncryptator().decrypt(redirectToWorkflowInstance);

			IDIFRequest mainRequest = context.getMainRequest();
			
			// When the main request already addresses the workflow instance stage, nothing is
			// cleared or redirected.
			if (mainRequest == null || !mainRequest.getStage().equalsIgnoreCase(WorkflowConstants.WORKFLOW_INSTANCE_STAGE)) {
				context.getRequest().getParameters().remove("redirecttoworkflowinstance");
				context.getRequest().clearFormSubmitParameters();
				// The originalRequest attribute must hold the servlet request, because the flag is
				// set on it without a null check.
				HttpServletRequest httpServlet = (HttpServletRequest) context.getRequest().getAttribute("originalRequest");
				httpServlet.setAttribute("_formsubmitMustDiscardParameters", true);
				
				IDIFResponse mainResponse = context.getMainResponse();

				// The parameters are already cleared at this point. The redirect itself is skipped
				// when the main response is already rendering that stage. For example, a decrypted
				// target of 42 redirects with the query workflowInstanceID=42.
				if (mainResponse == null || !mainResponse.getStageInstance().getID().equalsIgnoreCase(WorkflowConstants.WORKFLOW_INSTANCE_STAGE)) {
					context.redirectTo(WorkflowConstants.WORKFLOW_INSTANCE_STAGE, "workflowInstanceID="+workflowInstanceID);
				}
			}			
		}
	}
}
