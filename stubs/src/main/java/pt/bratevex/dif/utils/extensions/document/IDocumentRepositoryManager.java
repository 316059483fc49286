package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Stand-in for the framework's document repository.
 */
public interface IDocumentRepositoryManager {

	DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, IDIFContext context) throws DocumentRepositoryException;

	void deleteDocument(Long id) throws DocumentRepositoryException;

	DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException;

	DocumentRepositoryEntry updateDocument(DocumentRepositoryEntry document) throws DocumentRepositoryException;
}
