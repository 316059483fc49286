/*
 * Holds one file bundle instance in memory with a change-tracked list of its files, and writes
 * both back to the database. Every public constructor calls the private one, which either adopts
 * an existing instance record or builds a new open one. It then calls initializeFiles, which loads
 * the stored files and adds a blank entry for each bundle file not yet present. persistChanges
 * saves the instance and the tracked file changes in one transaction and reports new or replaced
 * documents. It then deletes the documents of removed files and reloads the list.
 */
package pt.bratevex.dif.filebundle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundle;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleFile;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ChangeDescriptor;
import pt.bratevex.dif.model.dataset.DMLOperation;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDGeneratorSequencial;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.TransactionExecuter;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Represents a file bundle instance runtime status
 */
public class FileBundleRAMInstance {

	/**
	 * Record being edited; it has no ID until persistChanges first inserts it, and it is then
	 * replaced by the record that transaction returns.
	 */
	private FileBundleInstance 						fileBundleInstance;
	/**
	 * Keyed by the "id" property and rebuilt by every initializeFiles call, so tracked edits last
	 * only until the next persistChanges.
	 */
	private ListDataSet<FileBundleInstanceFile>		files;
	/**
	 * Caller-supplied identifier, kept only for getId and separate from the database ID of the
	 * instance record.
	 */
	private String									id;


	/**
	 * Build a new file bundle RAM instance
	 * 
	 * @param id the internal ID
	 * @param fileBundleId  the file bundle ID
	 */
	public FileBundleRAMInstance(String id, Long fileBundleId) throws DataSetException {

		this(id, FileBundle.getInstance(fileBundleId), null);

	}


	/**
	 * Build a new file bundle RAM instance
	 * 
	 * @param id the internal ID
	 * @param fileBundleInstance  an existing file bundle instance to load
	 */
	public FileBundleRAMInstance(String id, FileBundleInstance fileBundleInstance) throws DataSetException {

		this(id, HibernateUtil.getOrLazyLoad(fileBundleInstance.getFileBundle()), fileBundleInstance);

	}


	/**
	 * Build a new file bundle RAM instance
	 * 
	 * @param id the internal ID
	 * @param fileBundle  the file bundle to use
	 */
	public FileBundleRAMInstance(String id, FileBundle fileBundle) throws DataSetException {

		this(id, fileBundle, null);

	}


	/**
	 * Build a new file bundle RAM instance
	 * 
	 * @param id the internal ID
	 * @param fileBundle  the file bundle to use
	 * @param existingFileBundleInstance an existing runtime instance of file bundles to use
	 */
	private FileBundleRAMInstance(String id, FileBundle fileBundle, FileBundleInstance existingFileBundleInstance) throws DataSetException {

		this.id = id;

		if (existingFileBundleInstance != null) {
			this.fileBundleInstance = existingFileBundleInstance;
		}
		else {
			// A new record starts open and stamped with the current time, and stays unsaved (null
			// ID) until persistChanges.
			this.fileBundleInstance = new FileBundleInstance();
			this.fileBundleInstance.setFileBundle(fileBundle);
			this.fileBundleInstance.setIsOpen(true);
			this.fileBundleInstance.setCreationDate(new Timestamp(new Date().getTime()));
		}

		initializeFiles(fileBundle);

	}


	/**
	 * @return the fileBundleInstance
	 */
	public FileBundleInstance getFileBundleInstance() {

		return this.fileBundleInstance;
	}


	/**
	 * @return the files
	 */
	public ListDataSet<FileBundleInstanceFile> getFiles() {

		return this.files;
	}


	/**
	 * @return the id
	 */
	public String getId() {

		return this.id;
	}


	private void initializeFiles(FileBundle fileBundle) throws DataSetException {

		this.files = new ListDataSet<FileBundleInstanceFile>(FileBundleInstanceFile.class, "id");

		Long 		generatorStartValue   = 1l;
		List<Long> 	alreadyPresentIDs = new ArrayList<Long>();

		// Only a saved instance can have stored files; for a new one the list starts empty and
		// every bundle file gets a blank entry below.
		if (this.fileBundleInstance.getId() != null) {
			for (FileBundleInstanceFile fileBundleInstanceFile : FileBundleInstanceFile.getDataSetInstance().query().equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), this.fileBundleInstance.getId().toString()).addJoin(FileBundleInstanceFile.FK().fileBundleFile(), JoinType.LEFT_OUTER_JOIN).asList()) {
				this.files.insert(fileBundleInstanceFile);
				// Seeds the ID generator from the highest stored row ID: with stored IDs 4 and 9
				// it is seeded with 9, and with none it is seeded with 1.
				generatorStartValue   = Math.max(generatorStartValue, fileBundleInstanceFile.getId());
				// Records which bundle files already have an entry, so the query below excludes
				// them and no bundle file is listed twice.
				alreadyPresentIDs.add(fileBundleInstanceFile.getFileBundleFileId());
			}
		}

		// Tracking is switched on after the stored rows are inserted, so they are not seen as
		// changes, while the blank entries added next are tracked as inserts for persistChanges to
		// save.
		this.files.setTrackChanges(true);
		this.files.setIdGenerator(new IDGeneratorSequencial(generatorStartValue));

		// Add empty entries for the bundle files not yet present in the instance
		Query<FileBundleFile> query = FileBundleFile.getDataSetInstance()
			.query()
			.equals(FileBundleFile.FK().fileBundle().ID(), fileBundle.getId().toString())
			.notIn("id", CollectionUtils.listToCommaSeparatedString(alreadyPresentIDs))
			.addJoin(FileBundleFile.FK().fileType(), JoinType.LEFT_OUTER_JOIN);

		for (FileBundleFile fileBundleFile : query.asList()) {
			// Blank entry: neither valid nor invalid, not private, version 0, and no document
			// attached.
			FileBundleInstanceFile fileBundleInstanceFile = new FileBundleInstanceFile();
			fileBundleInstanceFile.setFileBundleInstance(this.fileBundleInstance);
			fileBundleInstanceFile.setFileBundleFile(fileBundleFile);
			fileBundleInstanceFile.setIsInvalid(false);
			fileBundleInstanceFile.setIsValid(false);
			fileBundleInstanceFile.setIsPrivate(false);
			fileBundleInstanceFile.setVersion(0l);

			fileBundleInstanceFile = this.files.insert(fileBundleInstanceFile);
		}

	}


	/**
	 * Persist all changes made to the DB
	 * 
	 * @throws Exception
	 */
	public void persistChanges(IDIFContext context) throws Exception {

		// Filled inside the transaction and used after it, so repository documents are deleted
		// only once the database work has returned.
		List<Long> documentIDsToDelete = new ArrayList<Long>();

		this.fileBundleInstance = DIFRepositoryFactory.executeTaskSameTransaction(new TransactionExecuter<FileBundleInstance>() {

			@Override
			public FileBundleInstance executeLogic(IBeanAttributes... beans) throws Exception {

				FileBundleInstance tempFileBundleInstance = FileBundleRAMInstance.this.fileBundleInstance;

				// A new instance is inserted first, so it exists before its file rows are written.
				if (tempFileBundleInstance.getId() == null) {
					tempFileBundleInstance = FileBundleInstance.getDataSetInstance().insert(tempFileBundleInstance);
				}

				// Deleted file entries are scanned before persisting to collect the IDs of the
				// documents they point to.
				for (ChangeDescriptor<FileBundleInstanceFile> value : getFiles().getChanges().values()) {
					if (value.getOperation() == DMLOperation.DELETE) {
						if (value.getBeanInstance().getDocumentId() != null) {
							documentIDsToDelete.add(value.getBeanInstance().getDocumentId());
						}
					}
				}

				getFiles().persistChanges(
						FileBundleInstanceFile.getDataSetInstance(),
						(dmlOperation, oldValues, bean) -> {
							FileBundleInstanceFile	fileBundleInstanceFile = (FileBundleInstanceFile) bean;
							boolean 				report                 = false;

							// An upload is reported for an insert that has a document, or for an
							// update whose document ID is set and differs from the old one: old 5
							// and new 7 reports, while old 7 and new 7, or a new null, does not.
							if (dmlOperation == DMLOperation.INSERT) {
								if (fileBundleInstanceFile.getDocumentId() != null) {
									report = true;
								}
							}
							else if (dmlOperation == DMLOperation.UPDATE) {
								Long oldDocumentID = (Long) oldValues.get("documentId");
								report = fileBundleInstanceFile.getDocumentId() != null &&
										(oldDocumentID == null || !oldDocumentID.equals(fileBundleInstanceFile.getDocumentId()));
							}
							if (report) {
								// A failed report is printed and swallowed, so saving the
								// remaining files goes on.
								try {
									FileBundleManager.getInstance().reportUpload(context, fileBundleInstanceFile);
								}
								catch (DataSetException | WorkflowException e) {
									e.printStackTrace();
								}
							}
						}
				);

				return tempFileBundleInstance;
			}

		});

		if (!documentIDsToDelete.isEmpty()) {
			// Each document is deleted separately; a repository error is printed and the loop
			// moves on to the next ID.
			IDocumentRepositoryManager docManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);

			documentIDsToDelete.forEach(docID -> {
				try {
					docManager.deleteDocument(docID);
				}
				catch (DocumentRepositoryException e) {
					e.printStackTrace();
				}
			});
		}

		// Reloads the files from the database, so the list, its change tracking and its ID
		// generator match what was just saved.
		initializeFiles(HibernateUtil.getOrLazyLoad(this.fileBundleInstance.getFileBundle()));

	}

}
