package pt.bratevex.dif.utils.extensions.document;

/**
 * Stand-in for the framework's document repository.
 */
public interface IDocumentRepositoryManager {

	void deleteDocument(Long id) throws DocumentRepositoryException;
}
