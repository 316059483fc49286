/*
 * Builds a snapshot of one bundle instance. It loads the instance and its instance files, either
 * from the database by ID or from a session-held RAM instance. analyzeFiles then counts uploads,
 * mandatory uploads and pending validations, and indexes the bundle's defined files by id. Only
 * analyzeFiles fills the counts and maps, so they go stale after changes until refresh is called.
 * close and reOpen write the open flag through the data set and keep the entity it returns.
 */
package pt.bratevex.dif.filebundle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleFile;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

public class FileBundleInstanceState {
	
	protected FileBundleInstance						fileBundleInstance;
	
	/**
	 * Defined files of the bundle, keyed by id and kept in ascending id order because the query
	 * sorts by id.
	 */
	private Map<Long, FileBundleFile>					bundleFilesByID	= new LinkedHashMap<Long, FileBundleFile>();
	private List<FileBundleInstanceFile>				instanceFiles;
	/**
	 * These counters stay null until analyzeFiles runs, which every constructor does; with no
	 * instance they all end at 0.
	 */
	private Long 										totalFiles;
	private Long 										totalMandatory;
	private Long 										totalPendingValidation;
	private Long 										totalUploadedFiles;
	private Long 										totalUploadedMandatoryFiles;
	
	//Map with FileBundleFile ID (only) in key and the File Instance with that FileBundleFile
	private Map<Long, FileBundleInstanceFile>			uploadedFilesByFileBundleFileID = new LinkedHashMap<Long, FileBundleInstanceFile>();
	
	public FileBundleInstanceState(FileBundleInstance fileBundleInstance) throws DataSetException {
		this(fileBundleInstance.getId());
	}

	public FileBundleInstanceState(Long fileBundleInstanceID) throws DataSetException {
		fileBundleInstance = FileBundleInstance.getDataSetInstance().query()
			.addJoin(FileBundleInstance.FK().fileBundle(), JoinType.NORMAL)
			.equals("id", fileBundleInstanceID.toString()).singleValue();
		// The left outer join keeps instance files bound to no bundle file. Sorting by id means
		// that when two rows share a bundle file, the higher id wins in the lookup map. An unknown
		// ID leaves no instance and no files.
		if (fileBundleInstance != null) {
			instanceFiles =  FileBundleInstanceFile.getDataSetInstance().query()
				.addJoin(FileBundleInstanceFile.FK().fileBundleFile(), JoinType.LEFT_OUTER_JOIN)
				.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), fileBundleInstance.getId().toString()).sortBy("id").asList();
		}
		// Runs even when the ID matched nothing, so the counters read 0 while instanceFiles stays
		// null.
		analyzeFiles();
	}
	
	public FileBundleInstanceState(FileBundleRAMInstance fileBundleRAMInstance) throws DataSetException {
		fileBundleInstance = fileBundleRAMInstance.getFileBundleInstance();
		// Passes the bundle through HibernateUtil before analyzeFiles reads its id, since this
		// path skips the join the database constructor uses.
		HibernateUtil.getOrLazyLoad(fileBundleRAMInstance.getFileBundleInstance().getFileBundle());
		instanceFiles =  fileBundleRAMInstance.getFiles().query().asList();
		analyzeFiles();
	}
	
	/**
	 * Resets every counter and map, then walks the instance files. A file with a document id
	 * counts as uploaded. A file bound to a bundle file goes into the lookup map; it counts as a
	 * mandatory upload when that bundle file is mandatory, and as pending when the bundle file has
	 * validation and the file is not valid. Example: one uploaded, unvalidated file under a
	 * mandatory, validating bundle file adds 1 to uploaded, 1 to mandatory uploaded and 1 to
	 * pending.
	 */
	private void analyzeFiles() throws DataSetException {
		List<FileBundleInstanceFile> files = instanceFiles;
		totalUploadedFiles = 0L;
		totalUploadedMandatoryFiles = 0L;
		totalFiles = 0L;
		totalMandatory = 0L;
		totalPendingValidation = 0L;
		uploadedFilesByFileBundleFileID = new LinkedHashMap<Long, FileBundleInstanceFile>();
		bundleFilesByID = new LinkedHashMap<Long, FileBundleFile>();
		
		if (fileBundleInstance != null) {
			for (FileBundleInstanceFile fileInstance : files) {
				
				if (fileInstance.getFileBundleFile() != null) {
					// A later file for the same bundle file overwrites the earlier entry, but the
					// counters below still count every row.
					uploadedFilesByFileBundleFileID.put(fileInstance.getFileBundleFile().getId(), fileInstance);
					if (fileInstance.getFileBundleFile().isIsMandatory() && fileInstance.getDocumentId() != null) {
						//Currently using uploaded
						totalUploadedMandatoryFiles++;
					}
					if (fileInstance.getDocumentId() != null && !fileInstance.isIsValid() && fileInstance.getFileBundleFile().isHasValidation()) {
						totalPendingValidation++;
					}
				}
				
				// Files bound to no bundle file count here too, so totalUploadedFiles can be
				// larger than totalFiles.
				if (fileInstance.getDocumentId() != null) {
					//Currently using uploaded
					totalUploadedFiles++;
				}
				
			}
		
			// Totals come from the bundle's definitions, not from instance rows, so a defined file
			// with no row still counts toward totalFiles and totalMandatory.
			List<FileBundleFile> bundleFiles = FileBundleFile.getDataSetInstance().query()
					.equals(FileBundleFile.FK().fileBundle().ID(), fileBundleInstance.getFileBundle().getId().toString()).sortBy("id").asList();
			for (FileBundleFile file : bundleFiles) {
				bundleFilesByID.put(file.getId(), file);
				totalFiles++;
				if (file.isIsMandatory()) {
					totalMandatory++;
				}
			}
		}
	}

	public void close() throws DataSetException {
		
		// Needs an existing instance, and it also sets a close date; the counters are not
		// recomputed.
		fileBundleInstance.setIsOpen(false);
		fileBundleInstance.setCloseDate(new Timestamp(new Date().getTime()));
		fileBundleInstance = FileBundleInstance.getDataSetInstance().update(fileBundleInstance);
	}
	
	public boolean exists() {
		return (fileBundleInstance != null);
	}
	
	public List<FileBundleFile> getFiles() {
		return new ArrayList<FileBundleFile>(bundleFilesByID.values());
	}
	
	public List<FileBundleInstanceFile> getInstanceFiles() {
		return instanceFiles;
	}
	
	public Long getTotalFiles() {
		return totalFiles;
	}

	public Long getTotalMandatory() {
		return totalMandatory;
	}
	
	public Long getTotalPendingValidation() {
		return totalPendingValidation;
	}

	public Long getTotalUploadedFiles() {
		return totalUploadedFiles;
	}

	public Long getTotalUploadedMandatoryFiles() {
		return totalUploadedMandatoryFiles;
	}

	public List<FileBundleInstanceFile> getUploadedFiles()
	{
		// Holds one file per bound bundle file and leaves unbound files out; files without a
		// document still appear.
		return new ArrayList<FileBundleInstanceFile>(uploadedFilesByFileBundleFileID.values());
	}

	public boolean isAllowOtherFiles() {
		return fileBundleInstance.getFileBundle().isAllowOtherFiles();
	}
	
	public boolean isOpen() {
		return fileBundleInstance.isIsOpen();
	}

	@SuppressWarnings("unused")
	private boolean isValid() {
		return totalUploadedMandatoryFiles >= getTotalMandatory();
	}

	public void reOpen() throws DataSetException {
		// The close date set by close is left as it was.
		fileBundleInstance.setIsOpen(true);
		fileBundleInstance = FileBundleInstance.getDataSetInstance().update(fileBundleInstance);
	}

	public void refresh() throws DataSetException {
		analyzeFiles();
	}

}
