package pt.bratevex.dif.utils.extensions.document;

import java.sql.Timestamp;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.documents.model.data.Documents;
import pt.bratevex.dif.documents.repository.IDocumentRepositoryDBImplTriggers;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * Stand-in for the framework's document repository: the documents are rows of the Documents table;
 * each registered {@link IDocumentRepositoryDBImplTriggers} is told of each document added.
 */
public class DocumentRepositoryManagerImpl implements IDocumentRepositoryManager {

	public DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, IDIFContext context) throws DocumentRepositoryException {
		try {
			if (document.getCreationDate() == null) {
				document.setCreationDate(new Timestamp(System.currentTimeMillis()));
			}
			Documents record = Documents.getDataSetInstance().insert(toRecord(document, new Documents()));
			for (IDocumentRepositoryDBImplTriggers trigger : DIFIoCRegistry.getRegistry().getImplementations(IDocumentRepositoryDBImplTriggers.class)) {
				trigger.onAdd(record);
			}
			return toEntry(Documents.getInstance(record.getId()));
		} catch (DocumentRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new DocumentRepositoryException(e);
		}
	}

	public void deleteDocument(Long id) throws DocumentRepositoryException {
		try {
			Documents.getDataSetInstance().delete(id.toString());
		} catch (Exception e) {
			throw new DocumentRepositoryException(e);
		}
	}

	public DocumentRepositoryEntry getDocument(Long id) throws DocumentRepositoryException {
		Documents record = Documents.getInstance(id);
		return record == null ? null : toEntry(record);
	}

	private DocumentRepositoryEntry toEntry(Documents record) {
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setId(record.getId());
		document.setBytes(record.getBytes());
		document.setCreationDate(record.getCreationDate());
		document.setCreatorID(record.getCreatorId());
		document.setDescription(record.getDescription());
		document.setDocumentCategoryId(record.getDocumentCategoryId());
		document.setFileName(record.getFileName());
		document.setMimeType(record.getMimeType());
		document.setName(record.getName());
		document.setViewable(record.isIsViewable());
		return document;
	}

	private Documents toRecord(DocumentRepositoryEntry document, Documents record) {
		record.setBytes(document.getBytes());
		record.setCreationDate(document.getCreationDate());
		record.setCreatorId(document.getCreatorID());
		record.setDescription(document.getDescription());
		record.setDocumentCategoryProxyFromId(document.getDocumentCategoryId());
		record.setFileName(document.getFileName());
		record.setMimeType(document.getMimeType());
		record.setName(document.getName());
		record.setIsViewable(document.isViewable());
		return record;
	}

	public DocumentRepositoryEntry updateDocument(DocumentRepositoryEntry document) throws DocumentRepositoryException {
		try {
			return toEntry(Documents.getDataSetInstance().update(toRecord(document, Documents.getInstance(document.getId()))));
		} catch (Exception e) {
			throw new DocumentRepositoryException(e);
		}
	}
}
