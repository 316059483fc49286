package pt.bratevex.dif.documents.repository;

import pt.bratevex.dif.documents.model.data.Documents;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;

/**
 * Stand-in for the framework's document repository triggers: told of each document added.
 */
public interface IDocumentRepositoryDBImplTriggers {

	void onAdd(Documents document) throws DocumentRepositoryException, DataSetException;
}
