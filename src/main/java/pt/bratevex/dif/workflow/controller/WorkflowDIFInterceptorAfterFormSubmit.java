/*
 * After a form submit, runs a workflow state action whose instance ID and action ID arrive as
 * encrypted request parameters, then reports the outcome as a result message on the context.
 * doAfterSubmitHandler reads the parameters, decrypts them, loads the instance from
 * WorkflowManager, finds the action on the instance's current state and executes it. It compares
 * the state record ID from before and after the action to pick the message. If any piece is
 * missing, nothing happens and no message is added.
 */
package pt.bratevex.dif.workflow.controller;

import java.util.Map;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorFormSubmit;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowConstants;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("WorkflowDIFInterceptorAfterFormSubmit")
@SuppressWarnings("all")
public class WorkflowDIFInterceptorAfterFormSubmit implements IDIFInterceptorFormSubmit {

    /**
     * Runs the workflow action named by the form's hidden fields, but only when the submit had no
     * parameter errors and both the instance ID and the action ID are present.
     */
    public void doAfterSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws Exception {

        Map<String, Object> params = context.getRequest().getParameters();

        // The instance and action IDs arrive encrypted; the justification is read as plain text
        // and may be null.
        String workflowInstanceID = StringUtils.toStringOrNull(params.get("_formsubmitworkflowinstanceid"));
        String workflowStateActionID = StringUtils.toStringOrNull(params.get("_formsubmitworkflowstateactionid"));
        String workflowStateActionJustification = StringUtils.toStringOrNull(params.get(WorkflowConstants.FORM_SUBMIT_WORKFLOW_STAGE_JUSTIFICATION));

        if (!parameterErrors.hasErrors() && StringUtils.isNotBlank(workflowInstanceID)) {

            // The decrypted value must parse as a long below, or a NumberFormatException leaves
            // this method before any action runs.
            workflowInstanceID = DIFEncryptator.getEncryptator().decrypt(workflowInstanceID);

            if (StringUtils.isNotBlank(workflowStateActionID)) {

                workflowStateActionID = DIFEncryptator.getEncryptator().decrypt(workflowStateActionID);

                WorkflowAPIInstance workflowInstance = WorkflowManager.getInstance().getWorkflowInstance(Long.parseLong(workflowInstanceID));
                if (workflowInstance != null) {

                    // The action is looked up only on the current state, so an action ID from a
                    // stale form that the state lacks yields null and is skipped.
                    StateActionDefinition action = workflowInstance.getState().getAction(workflowStateActionID);
                    if (action != null) {
                        try {
                            // The ID is captured before execution so the comparison below can tell
                            // whether the action moved the instance to a new state.
                            Long oldStateId = workflowInstance.getState().getStateRecord().getId();

                            action.execute(workflowInstance, new WorkflowExecutionContext(context), workflowStateActionJustification, null, null);

                            Long newStateId = workflowInstance.getState().getStateRecord().getId();

                            String type = "info";
                            String description = WorkflowManager.getMessages(context.getLanguage()).get("workflowActionSuccess").replace("${workflowAction}", action.getStateActionRecord().getName());

                            // For example, state ID 5 before and after gives a "warn" message with
                            // the unchanged text plus the current state's name; 5 then 6 keeps
                            // "info" with ${workflowAction} replaced by the action's name.
                            if (oldStateId.equals(newStateId)) {
                                type = "warn";
                                description = WorkflowManager.getMessages(context.getLanguage()).get("workflowActionUnchanged") + " " + workflowInstance.getState().getStateRecord().getName();
                            }

                            context.addResultMessage(type, WorkflowManager.getMessages(context.getLanguage()).get("aviso"), description, true, false);
                        }
                        catch (Throwable t) {
                            // Every Throwable, Errors included, is rethrown as a checked
                            // Exception, so no result message is added when the action fails.
                            throw new Exception(t);
                        }
                    }
                }
            }
        }
    }

    public void doBeforeSubmitHandler(IDIFContext context, ParameterErrors parameterErrors) throws ConfigurationException {
        // Do nothing
    }
}
