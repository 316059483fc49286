/*
 * Sends a notification mail when a file is uploaded into a file bundle that belongs to a workflow
 * instance. declareWorkflowInstance records the link between the bundle and the instance.
 * onFileUpload looks up that link, asks the workflow implementation for a mail definition, chooses
 * the language and sends the mail as the system user. The default upload handling then runs once
 * on every path that does not throw.
 */
package pt.bratevex.dif.workflow;

import java.io.IOException;
import java.util.HashMap;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.filebundle.IFileBundleInterceptor;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.config.ConfigurationException;

public class WorkflowFilesInterceptor implements IFileBundleInterceptor {

    /**
     * Keyed by file bundle instance ID, with the workflow instance ID as the value; declaring the
     * same bundle again overwrites the older link.
     */
    protected HashMap<Long, Long> fileBundleInstanceWorkflowInstanceMap = new HashMap<Long, Long>();
    
    /**
     * Only records with a file bundle instance ID are stored, so uploads into other bundles never
     * produce mail.
     */
    public void declareWorkflowInstance(WorkflowAPIInstance instance) {
        if (instance != null && instance.getWorkflowInstanceRecord() != null) {
            if (instance.getWorkflowInstanceRecord().getFileBundleInstanceId() != null) {
                this.fileBundleInstanceWorkflowInstanceMap.put(instance.getWorkflowInstanceRecord().getFileBundleInstanceId(), instance.getWorkflowInstanceID());
            }
        }
    }

	@Override
	public void onFileUpload(IDIFContext context, FileBundleInstanceFile fileBundleInstanceFile) {
		try {
			// Fetches the uploaded document from the repository first, so a repository failure
			// ends the upload handling with a RuntimeException before any mail logic runs.
			DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(fileBundleInstanceFile.getDocumentId());
			if (fileBundleInstanceFile != null && fileBundleInstanceFile.getFileBundleInstanceId() != null) {
				// Uploads into bundles never declared here give null and go straight to the
				// default handling after the try block.
				Long workflowInstanceID = fileBundleInstanceWorkflowInstanceMap.get(fileBundleInstanceFile.getFileBundleInstanceId());
				
				if (workflowInstanceID != null) {
				WorkflowAPIInstance workflowAPIInstance = WorkflowManager.getInstance().getWorkflowInstance(workflowInstanceID);
					if (workflowAPIInstance != null) {
						FileUploadMailDefinition fileUploadMailDef = workflowAPIInstance.getWorkflow().getWorkflowImplementation().getMailForNewFileUpload(context,
			                    fileBundleInstanceFile, fileBundleInstanceFile.getUploadUserId());
						// A null definition means no mail for this upload, and control falls
						// through to the default handling after the try block.
						if (fileUploadMailDef != null) {
							String language;
							// Same language rule as for conversation messages: the request
							// language is used only when there is a context and the
							// default-language setting is off.
							if (context != null && !WorkflowConfiguration.getInstance().getSendMailsWithDefaultLanguage()) {
								language = context.getLanguage();
							} else {
								language = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
							}
							WorkflowActionSendEmail
		                    .sendEmail(workflowAPIInstance, WorkflowExecutionContext.getSystemContext(language), fileUploadMailDef.getDestinationEmails(), fileUploadMailDef.getInstanceParams(),
		                    		fileUploadMailDef.getSubject(), fileUploadMailDef.getTemplate(), false, true);
							// When a mail is sent, the default handler is called here and the
							// method returns, so it runs once.
							IFileBundleInterceptor.super.onFileUpload(context, fileBundleInstanceFile);
							return;
						}
					}
				}
			}
		} catch (DocumentRepositoryException | DataSetException | ConfigurationException | WorkflowException
				| IOException | InternalFrameworkException e) {
			// Checked failures are rethrown unchecked, and in that case the default handling after
			// the block is skipped.
			throw new RuntimeException(e);
		}
		
		// Runs for every upload that gets this far without an exception and without a mail.
		IFileBundleInterceptor.super.onFileUpload(context, fileBundleInstanceFile);
	}

}
