/*
 * Reacts to a newly added document. When the document has a category and that category names a
 * workflow, it starts a new workflow instance keyed by the document's ID as text. It stores the
 * instance ID on the document, marks the document as not viewable and saves it. Documents with no
 * category or no workflow are left untouched. Workflow, identity and configuration failures are
 * rethrown as DocumentRepositoryException.
 */
package pt.bratevex.dif.workflow.controller;

import pt.bratevex.dif.documents.model.data.DocumentCategory;
import pt.bratevex.dif.documents.model.data.Documents;
import pt.bratevex.dif.documents.repository.IDocumentRepositoryDBImplTriggers;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("workflow")
public class DocumentRepositoryDBImplTriggersWorkflowImpl implements IDocumentRepositoryDBImplTriggers{

	@Override
	public void onAdd(Documents document) throws DocumentRepositoryException, DataSetException {

		// The category ID is checked first, so the category object is only resolved when one is
		// set.
		if (document.getDocumentCategoryId() != null) {
			
			DocumentCategory	category = HibernateUtil.getOrLazyLoad(document.getDocumentCategory());
			
			if (category.getWorkflowId() != null) {
				try {
					
					// The document must already have its ID when onAdd runs, since getId() is
					// turned into a string here.
					document.setWorkflowInstanceId(WorkflowManager.getInstance().newWorkflowInstance(category.getWorkflowId(), null, document.getId().toString(), false).getWorkflowInstanceID());
					document.setIsViewable(false);
					// Without this update, the instance ID and the hidden flag would exist only on
					// the in-memory object.
					Documents.getDataSetInstance().update(document);
				} catch (WorkflowException | IdentityManagerException | ConfigurationException e) {
					throw new DocumentRepositoryException(e);
				}
			}
		}
	}
}
