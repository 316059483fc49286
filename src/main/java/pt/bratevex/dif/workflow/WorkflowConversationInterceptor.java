/*
 * Sends a notification mail when a message is added to a conversation that belongs to a workflow
 * instance. declareWorkflowInstance must run first to record the link between the conversation and
 * the instance. onAddMessage then resolves the instance, asks its workflow implementation for a
 * mail definition, picks a language and sends the mail as the system user.
 */
package pt.bratevex.dif.workflow;

import java.io.IOException;
import java.util.HashMap;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.conversation.IConversationInterceptor;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.config.ConfigurationException;

public class WorkflowConversationInterceptor implements IConversationInterceptor {

    /**
     * Keyed by conversation ID, with the workflow instance ID as the value; a second instance
     * declared for the same conversation replaces the first.
     */
    protected HashMap<Long, Long> conversationWorkflowInstanceMap = new HashMap<Long, Long>();

    /**
     * Instances without a record or without a conversation ID are not stored, so their messages
     * never produce mail.
     */
    public void declareWorkflowInstance(WorkflowAPIInstance instance) {
        if (instance != null && instance.getWorkflowInstanceRecord() != null) {
            if (instance.getWorkflowInstanceRecord().getConversationId() != null) {
                this.conversationWorkflowInstanceMap.put(instance.getWorkflowInstanceRecord().getConversationId(), instance.getWorkflowInstanceID());
            }
        }
    }

    @Override
    public void onAddMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String details, String userBusinessID, String userBusinessDescription) {

        try {
            WorkflowAPIInstance workflowAPIInstance = WorkflowManager.getInstance().getWorkflowInstance(conversationWorkflowInstanceMap.get(conversationID), context);

            if (workflowAPIInstance != null) {
                ConversationMessageMailDefinition messageMailDef = workflowAPIInstance.getWorkflow().getWorkflowImplementation().getMailForNewConversationMessage(context,
                        conversationID, messageType, message, details, userBusinessID, userBusinessDescription);

                // The user's own language is used only when there is a context and the
                // default-language setting is off. Otherwise, including calls without a context,
                // the configured default language is used.
                String language;
                if (context != null && !WorkflowConfiguration.getInstance().getSendMailsWithDefaultLanguage()) {
                    language = context.getLanguage();
                } else {
                    language = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
                }

                // The default interceptor handling runs only when a mail definition exists; with
                // no definition nothing more happens for this message.
                if (messageMailDef != null) {
                    WorkflowActionSendEmail
                            .sendEmail(workflowAPIInstance, WorkflowExecutionContext.getSystemContext(language), messageMailDef.getDestinationEmails(), messageMailDef.getInstanceParams(),
                                    messageMailDef.getSubject(), messageMailDef.getTemplate(), false, true);
                    IConversationInterceptor.super.onAddMessage(context, conversationID, messageType, message, details, userBusinessID, userBusinessDescription);
                }

            }

        } catch (ConfigurationException | IOException | DataSetException | WorkflowException | InternalFrameworkException e) {
            // Every caught checked failure is rethrown unchecked, so a failed lookup or mail
            // propagates to whoever added the message.
            throw new RuntimeException(e);
        }

    }

}
