/*
 * Finds the repository document that belongs to a workflow instance, for subclasses to call from
 * their own action code. Without a file-bundle file ID the instance's business ID is read as the
 * document ID; with one, the document ID comes from the file record that links the instance's file
 * bundle to that bundle file. The method returns null whenever no document ID can be found.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;

public abstract class AbstractWorkflowDocumentAction extends AbstractWorkflowAction {

    /**
     * Each instance gets its own manager, looked up in the IoC registry when the instance is
     * created.
     */
    protected IDocumentRepositoryManager documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);

    protected DocumentRepositoryEntry getDocument(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params, Long fileBundleFileID) throws DocumentRepositoryException, DataSetException, WorkflowException {

        Long documentID                 = null;
        DocumentRepositoryEntry document   = null;

        // The business ID must then be numeric: for example, "42" gives document 42, while any
        // non-numeric text makes Long.parseLong throw NumberFormatException.
        if (fileBundleFileID == null) {
            documentID          = Long.parseLong(workflowInstance.getBusinessID());
        }
        else {

            // If the instance has no file bundle, documentID stays null and the method returns
            // null.
            if (workflowInstance.getWorkflowInstanceRecord().getFileBundleInstanceId() != null) {

                // The file record must match both the bundle instance and the bundle file, and
                // both IDs are compared as strings.
                FileBundleInstanceFile file = FileBundleInstanceFile.getDataSetInstance().query()
                        .equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(),workflowInstance.getWorkflowInstanceRecord().getFileBundleInstanceId().toString())
                        .equals(FileBundleInstanceFile.FK().fileBundleFile().ID(),fileBundleFileID.toString()).singleValue();

                if (file != null) {
                    documentID = file.getDocumentId();
                }
            }
        }

        // The manager is only called once a document ID has been found.
        if (documentID != null) {
            document = documentRepositoryManager.getDocument(documentID);
        }

        return document;
    }
}
