/*
 * Moves a workflow instance to the state recorded on the action list item, or refreshes the
 * current state when the target is the same state. A real transition goes through changeState,
 * optionally linking a document that another action left in the parameter map, and then runs the
 * workflow implementation's afterExecuteActions hook. A same-state target instead clears any
 * executed state action and logs an info message about it. It then touches the instance and
 * retriggers the current state's automatic actions.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowMessages;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Workflow action that applies a state change to the current workflow.
 */
@IoCBindingID(WorkflowActionChangeState.ID)
public class WorkflowActionChangeState extends AbstractWorkflowAction {

    /**
     * Workflow action identifier
     */
    public static final String ID = "changeState";

    /**
     * Defaults to false, so no document is linked unless the workflow definition sets this.
     */
    @WorkflowParameter(name = "Attach Document")
    protected Boolean  attachDocument = false;
    @WorkflowParameter(name = "Message details")
    protected String   messageDetails;
    @WorkflowParameter(name = "Message details translation")
    protected String   messageDetailsTranslation;

    @Override
    public String getName() {
        return "Change the state of the workflow instance";
    }

    @Override
    protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws
            Throwable {
        StateDefinition currentState = workflowInstance.getState();
        workflowInstance.getStateAction();
        WorkflowState newState = workflowActionListItem.getActionListItemRecord().getWorkflowState();

        // Fails without changing anything when the item names no state or when its keyword is not
        // a state of this workflow.
        if ((newState == null) || (workflowInstance.getWorkflow().getState(newState.getKeyword()) == null)) {
            return new WorkflowActionResult(WorkflowActionResultState.FAILURE, "Missing or invalid new state");
        } else {
            // Keywords compare case-insensitively, so "Approved" and "APPROVED" count as the same
            // state and take the refresh branch.
            if (!newState.getKeyword().equalsIgnoreCase(currentState.getStateRecord().getKeyword())) {
                Long documentID = null;
                if (attachDocument) {
                    // The document comes from the GENERATED_DOC entry. If that entry is missing,
                    // documentID stays null and the change goes ahead without a document.
                    DocumentRepositoryEntry documentRepositoryEntry = (DocumentRepositoryEntry) params.get(WorkflowActionGenerateReport.GENERATED_DOC);
                    if (documentRepositoryEntry != null) {
                        documentID = documentRepositoryEntry.getId();
                    }
                }

                workflowInstance.changeState(workflowContext, newState, documentID, messageDetails, messageDetailsTranslation);
                // Called after the transition, and only on this branch. A same-state refresh never
                // reaches this hook.
                workflowInstance.getWorkflow().getWorkflowImplementation().afterExecuteActions(workflowInstance, workflowContext, params);
            } else {
                // A message is logged only when an executed state action existed, so a refresh
                // with nothing to clear adds no message.
                if (workflowInstance.getStateAction() != null) {
                    workflowInstance.clearStateAction();

                    // NEW_STATE and OLD_STATE are both filled with the same name because the state
                    // is not changing.
                    String message = WorkflowMessages.buildMessage(WorkflowMessages.STATE_CHANGE,
                                                                   CollectionUtils.toMap(new String[] {WorkflowMessages.NEW_STATE, newState.getName(), WorkflowMessages.OLD_STATE, newState.getName()}));
                    // The translated message is null when the state has no translated name.
                    String messageTranslation = StringUtils.isBlank(newState.getNameTranslation())
                            ? null
                            : WorkflowMessages.buildMessage(WorkflowMessages.STATE_CHANGE,
                                                            CollectionUtils.toMap(new String[] {WorkflowMessages.NEW_STATE,
                                                                                                newState.getNameTranslation(), WorkflowMessages.OLD_STATE, newState.getNameTranslation()}));

                    // The state's flag decides the message type. A private message is restricted
                    // by the state's message ACL; otherwise the message is public.
                    if (newState.isIsGeneratePrivateMessage()) {
                        workflowInstance.addPrivateMessageWithDocument(MessageType.INFO, message, messageTranslation, null, null, workflowContext, null,
                                                                       newState.getPrivateMessageAcl());
                    } else {
                        workflowInstance.addMessageWithDocument(MessageType.INFO, message, messageTranslation, null, null, workflowContext, null);

                    }
                }

                // Runs on every same-state pass, whether or not a state action was cleared.
                workflowInstance.touch();
                workflowInstance.triggerAutoActionsForCurrentState(workflowContext);
            }

        }

        return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
    }

    /**
     * Overrides the false default from IWorkflowAction.
     */
    @Override
    public boolean isFlow() {
        return true;
    }

}
