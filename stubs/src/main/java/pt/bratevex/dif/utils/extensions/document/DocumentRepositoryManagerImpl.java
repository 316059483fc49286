package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.documents.model.data.Documents;

/**
 * Stand-in for the framework's document repository: the documents are rows of the Documents table.
 */
public class DocumentRepositoryManagerImpl implements IDocumentRepositoryManager {

	public void deleteDocument(Long id) throws DocumentRepositoryException {
		try {
			Documents.getDataSetInstance().delete(id.toString());
		} catch (Exception e) {
			throw new DocumentRepositoryException(e);
		}
	}
}
