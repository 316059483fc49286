/*
 * Manages bundle instances and their files. It creates an instance and seeds one instance file per
 * defined bundle file, opens and closes instances, validates or invalidates single files, and
 * checks whether an instance meets its mandatory and validation rules. It also builds
 * FileBundleInstanceState snapshots. Instances may also live in the user session as
 * FileBundleRAMInstance objects, keyed by a prefix plus an id, and methods that take a string id
 * route by that prefix to the session or to the database. The can* checks guard the changing
 * methods: when a check fails, the entity comes back unchanged, and it is written only when
 * persistToDatabase is set.
 */
package pt.bratevex.dif.filebundle;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundle;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleFile;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.TransactionExecuter;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

public class FileBundleManager {
	
	/**
	 * Session key prefix; isFileBundleInstanceRAMIdentifier also uses it to tell session ids from
	 * numeric database ids.
	 */
	private static final String RAMFileBundlePrefix = "FileBundleInstance";
	
	private static FileBundleManager  instance			= null;
	
	/**
	 * Creates the single shared manager on first use; synchronized so that concurrent first calls
	 * build only one.
	 */
	public static synchronized FileBundleManager getInstance() throws DataSetException, WorkflowException {
		if (instance == null) instance = new FileBundleManager();
		return instance;
	}
	
	public boolean canClose(FileBundleInstance fileBundleInstance) {
		return fileBundleInstance.isIsOpen();
	}
	
	/**
	 * False for a file bound to no bundle file. Otherwise the file must hold a document, its
	 * bundle file must require validation, its instance must be open, and the file must not
	 * already be invalid.
	 */
	public boolean canInvalidate(FileBundleInstanceFile fileInstance) {
		if (fileInstance.getFileBundleFile() == null) return false;
		FileBundleFile fileBundleFile = HibernateUtil.getOrLazyLoad(fileInstance.getFileBundleFile(), FileBundleFile.class);
		FileBundleInstance fileBundleInstance = HibernateUtil.getOrLazyLoad(fileInstance.getFileBundleInstance(), FileBundleInstance.class);
		return !fileInstance.isIsInvalid() && 
				fileInstance.getDocumentId() != null && 
				fileBundleFile.isHasValidation() &&
				fileBundleInstance.isIsOpen();
	}
	
	public boolean canReopen(FileBundleInstance fileBundleInstance) {
		return !fileBundleInstance.isIsOpen();
	}
	
	/**
	 * Mirrors canInvalidate, except that the file must not already be valid.
	 */
	public boolean canValidate(FileBundleInstanceFile fileInstance) {
		if (fileInstance.getFileBundleFile() == null) return false;
		FileBundleFile fileBundleFile = HibernateUtil.getOrLazyLoad(fileInstance.getFileBundleFile(), FileBundleFile.class);
		FileBundleInstance fileBundleInstance = HibernateUtil.getOrLazyLoad(fileInstance.getFileBundleInstance(), FileBundleInstance.class);
		return !fileInstance.isIsValid() && 
				fileInstance.getDocumentId() != null && 
				fileBundleFile.isHasValidation() &&
				fileBundleInstance.isIsOpen();
	}
	
	/**
	 * Changes only an open instance; unlike FileBundleInstanceState.close, it sets no close date.
	 */
	public FileBundleInstance close(FileBundleInstance fileBundleInstance, boolean persistToDatabase) throws DataSetException {
		if (canClose(fileBundleInstance)) {
			fileBundleInstance.setIsOpen(false);
			if (persistToDatabase) {
				fileBundleInstance = FileBundleInstance.getDataSetInstance().update(fileBundleInstance);
			}
		}
		
		return fileBundleInstance;
	}
	
	/**
	 * Runs inside the caller's transaction through executeTaskSameTransaction. It inserts an open
	 * instance, seeds its files and optionally links it to a workflow instance; any failure is
	 * rethrown wrapped in a DataSetException.
	 */
	public FileBundleInstance createInstance(final Long fileBundleID, final Long workflowInstanceID) throws DataSetException {
		FileBundleInstance		fileBundleInstance = null;
		
		try {
			
			fileBundleInstance	= DIFRepositoryFactory.executeTaskSameTransaction(new TransactionExecuter<FileBundleInstance>() {

					@Override
					public FileBundleInstance executeLogic(IBeanAttributes... beans) throws Exception {
						FileBundleInstance	newFileBundleInstance = new FileBundleInstance();
				
						newFileBundleInstance.setFileBundle(FileBundle.getProxy(fileBundleID));
						newFileBundleInstance.setIsOpen(true);
						newFileBundleInstance.setCreationDate(new Timestamp(new Date().getTime()));
						newFileBundleInstance.setCloseDate(null);
						
						// Inserting first gives the instance the id that the seeding query filters
						// on.
						newFileBundleInstance = FileBundleInstance.getDataSetInstance().insert(newFileBundleInstance);
						FileBundleManager.getInstance().updateFileBundleInstanceFiles(newFileBundleInstance);
						
						// With no workflow id, the instance is left unlinked.
						if (workflowInstanceID != null) {
							WorkflowInstance workflowInstance = WorkflowInstance.getInstance(workflowInstanceID);
							workflowInstance.setFileBundleInstance(newFileBundleInstance);
							
							WorkflowInstance.getDataSetInstance().update(workflowInstance);
						}
						
						return newFileBundleInstance;
					}
				});
			
		}
		catch (Exception e) {
			throw new DataSetException(e);
		}
		
		return fileBundleInstance;
	}
	
	public FileBundleInstance createInstance(FileBundle fileBundle) throws DataSetException {		
		return createInstance(fileBundle.getId(), null);
	}
	
	public FileBundleInstance createInstance(Long fileBundleID) throws DataSetException {		
		return createInstance(fileBundleID, null);
	}
	
	/**
	 * An id with the RAM prefix is read from the session; any other id is matched against the
	 * database id column, with the bundle joined.
	 */
	public FileBundleInstance getFileBundleInstance(IDIFSession session, String fileBundleInstanceID) throws DataSetException {
		boolean isRAMInstance = isFileBundleInstanceRAMIdentifier(fileBundleInstanceID);
		
		if (isRAMInstance) {
			return getRAMInstance(session, fileBundleInstanceID).getFileBundleInstance();
		}
		else {
			return FileBundleInstance.getDataSetInstance().query()
					.equals("id", fileBundleInstanceID).addJoin(FileBundleInstance.FK().fileBundle(), JoinType.NORMAL).singleValue();
		}
	}
	
	public FileBundleInstanceState getInstanceState(Long fileBundleInstanceID) throws DataSetException {
		return new FileBundleInstanceState(fileBundleInstanceID);									
	}
	
	public FileBundleInstanceState getInstanceState(FileBundleInstance fileBundleInstance) throws DataSetException {
		return new FileBundleInstanceState(fileBundleInstance);									
	}
	
	public FileBundleInstanceState getInstanceState(WorkflowInstance workflowInstance) throws DataSetException {
		// The workflow instance must already be linked to a bundle instance.
		return new FileBundleInstanceState(workflowInstance.getFileBundleInstance().getId());									
	}
	
	public FileBundleInstanceState getInstanceState(FileBundleRAMInstance fileBundleRAMInstance) throws DataSetException {
		return new FileBundleInstanceState(fileBundleRAMInstance);									
	}
	
	/**
	 * The session key is the prefix plus the given id. With discardExisting, a new instance
	 * replaces the stored one. A database instance is wrapped when found. Otherwise, including
	 * when fileBundleInstanceId is null or unknown, a new one is built from fileBundleId.
	 */
	public FileBundleRAMInstance getOrCreateRAMInstance(IDIFSession session, String fileBundleRAMID, Long fileBundleId, Long fileBundleInstanceId, boolean discardExisting) throws DataSetException {
		String 									id = FileBundleManager.RAMFileBundlePrefix + fileBundleRAMID;
		// Found under either the raw id or the prefixed id, so a session entry stored by this
		// method is reused.
		FileBundleRAMInstance		instance = getRAMInstance(session, fileBundleRAMID);
		if (instance == null || discardExisting) {
			instance = null;
			FileBundleInstance fileBundleInstance = null;
			if(fileBundleInstanceId != null) {
				fileBundleInstance = FileBundleInstance.getDataSetInstance().query().equals("id",fileBundleInstanceId.toString()).addJoin(FileBundleInstance.FK().fileBundle(), JoinType.NORMAL).singleValue();
				if(fileBundleInstance != null) {
					instance = new FileBundleRAMInstance(id, fileBundleInstance);
				}
			}
			if(instance == null){
				instance = new FileBundleRAMInstance(id, fileBundleId);
			}
			// Stored under the prefixed key, which getRAMInstance finds on its second lookup.
			session.addAttribute(id, instance);
		}
		return instance;
	}
	
	public FileBundleRAMInstance getRAMInstance(IDIFSession session, String fileBundleRAMID) {
		// Tries the id as given first, so ids that already carry the prefix match directly, then
		// tries the prefixed form. Example: "FileBundleInstance12" matches on the first try, and
		// "12" matches "FileBundleInstance12" on the second.
		FileBundleRAMInstance				instance = (FileBundleRAMInstance)session.getAttribute(fileBundleRAMID);
		if (instance == null) {
			instance = (FileBundleRAMInstance)session.getAttribute(RAMFileBundlePrefix + fileBundleRAMID);
		}
		return instance;
	}
	
	/**
	 * Sets both flags together so that the file ends up invalid and not valid, and stamps the
	 * acting user and time.
	 */
	public FileBundleInstanceFile invalidate(FileBundleInstanceFile fileInstance, String userID, String userBusinessID, boolean persistToDatabase) throws DataSetException {
		if (canInvalidate(fileInstance)) {
			fileInstance.setIsValid(false);
			fileInstance.setIsInvalid(true);
			fileInstance.setValidateUserId(userID);
			fileInstance.setValidateUserBusinessId(userBusinessID);
			fileInstance.setValidateDate(new Timestamp(new Date().getTime()));
			
			if (persistToDatabase) {
				fileInstance = FileBundleInstanceFile.getDataSetInstance().update(fileInstance);
			}
		}

		return fileInstance;
	}
	
	public boolean isBundleInstanceOpen(Long idFileBundleInstance) {
		return FileBundleInstance.getInstance(idFileBundleInstance).isIsOpen();
	}

	/**
	 * Valid when each mandatory defined file has an instance row, and each defined file that
	 * requires validation and has a row is marked valid. For mandatory files, having a row is
	 * enough; the document id is not checked.
	 */
	public boolean isBundleInstanceValid(Long idFileBundleInstance) throws DataSetException {
		boolean				valid			= true;
		// Opens a transaction if none was active, and commits at the end only in that case, so an
		// outer transaction stays with its caller.
		boolean		wasActive		= DIFRepositoryFactory.openTransaction();
		FileBundleInstance 		fileBundleInstance = FileBundleInstance.getInstance(idFileBundleInstance); 
		DIFLogger.getLogger().debug("Validating FileBundleInstance #" + fileBundleInstance.getId());
		
		Map<Long, FileBundleInstanceFile>	filesInstanceByFileID	= new HashMap<Long, FileBundleInstanceFile>();
		
		for (FileBundleInstanceFile fileInstance : FileBundleInstanceFile.getDataSetInstance().query()
				.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), idFileBundleInstance.toString())
				.asList()) {
			// Other files (not bound to a FileBundleFile) are not part of the validation
			if (fileInstance.getFileBundleFile() != null) {
				// Unlike FileBundleInstanceState, this query has no sort, so when two rows share a
				// bundle file the one that survives depends on list order.
				filesInstanceByFileID.put(fileInstance.getFileBundleFile().getId(), fileInstance);
			}
		}
		
		Iterator<FileBundleFile>	iterator =
						FileBundleFile.getDataSetInstance()
									.query()
									.equals(FileBundleFile.FK().fileBundle().ID(), fileBundleInstance.getFileBundle().getId().toString())
									.asList()
									.iterator();
		
		// Stops at the first failing file, so files after it are neither checked nor logged.
		while (iterator.hasNext() && valid) {
			FileBundleFile			file						= iterator.next();
			FileBundleInstanceFile	filesInstance				= filesInstanceByFileID.get(file.getId());
			boolean					missingMandatory			= file.isIsMandatory() && filesInstance == null;
			boolean					hasValidationAndIsNotValid	= file.isHasValidation() && filesInstance != null && !filesInstance.isIsValid();
			
			// Example: a mandatory file with no row makes missingMandatory true, so valid becomes
			// false and the loop ends.
			valid = (valid) && (!missingMandatory) && (!hasValidationAndIsNotValid);

			if (missingMandatory) {
				DIFLogger.getLogger().debug(file.getTitle() + " is missing and is mandatory");
			}
			if (hasValidationAndIsNotValid) {
				DIFLogger.getLogger().debug(file.getTitle() + " has validation and was not validated");
			}
		}

		if (!wasActive) DIFRepositoryFactory.getSession().getTransaction().commit();
		
		return valid;
	}

	public boolean isFileBundleInstanceRAMIdentifier(String identifier) {
		// Null is not a RAM identifier.
		return (identifier != null && identifier.startsWith(RAMFileBundlePrefix));
	}

	public FileBundleInstance reopen(FileBundleInstance fileBundleInstance, boolean persistToDatabase) throws DataSetException {
		// Changes only a closed instance; the close date is kept.
		if (canReopen(fileBundleInstance)) {
			fileBundleInstance.setIsOpen(true);
			if (persistToDatabase) {
				fileBundleInstance = FileBundleInstance.getDataSetInstance().update(fileBundleInstance);
			}
		}
		
		return fileBundleInstance;
	}

	public void reportUpload(IDIFContext context, FileBundleInstanceFile fileBundleInstanceFile) {
		// Calls each registered interceptor in the order the registry returns them; an unchecked
		// exception from one skips the rest and reaches the caller.
		for (IFileBundleInterceptor implementation : DIFIoCRegistry.getRegistry().getImplementations(IFileBundleInterceptor.class)) {
			implementation.onFileUpload(context, fileBundleInstanceFile);
		}
	}
	
	public void updateFileBundleInstanceFiles(FileBundleInstance fileBundleInstance) {
		updateFileBundleInstanceFiles(fileBundleInstance, FileBundleInstanceFile.getDataSetInstance());
	}

	@SuppressWarnings("unchecked")
	private void updateFileBundleInstanceFiles(final FileBundleInstance fileBundleInstance, final IDataSet<FileBundleInstanceFile> filesDataSet) {
		try {
			DIFRepositoryFactory.executeTaskSameTransaction(new TransactionExecuter<Object>() {

				@Override
				public Object executeLogic(IBeanAttributes... beans) throws Exception {
					Chronometer										crono = new Chronometer();

					Query<FileBundleInstanceFile>		queryFileBundleInstanceFile =
							filesDataSet
									.query();
					
					// Only a Hibernate data set is filtered by instance. Any other data set, such
					// as the RAM instance's file set passed from the public overload, is read in
					// full.
					if (filesDataSet instanceof HibernateDataSet) {
						queryFileBundleInstanceFile = queryFileBundleInstanceFile.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), fileBundleInstance.getId().toString());
					}
					
					String idList = 
							CollectionUtils.listToCommaSeparatedString(
									queryFileBundleInstanceFile
											.asList(), FileBundleInstanceFile.FK().fileBundleFile().ID());

					Query<FileBundleFile>		queryFileBundle	=
							FileBundleFile.getDataSetInstance()
									.query()
									.equals(FileBundleFile.FK().fileBundle().ID(), fileBundleInstance.getFileBundle().getId().toString())
									.addJoin(FileBundleFile.FK().fileType(), JoinType.LEFT_OUTER_JOIN);
					
					if (StringUtils.isNotBlank(idList)) {
						queryFileBundle.notIn("id", idList);
					}
					
					for (FileBundleFile fileBundleFile : queryFileBundle.asList()) {
						FileBundleInstanceFile 		fileBundleInstanceFile	= new FileBundleInstanceFile();
	
						fileBundleInstanceFile.setFileBundleInstance(fileBundleInstance);
						fileBundleInstanceFile.setFileBundleFile(fileBundleFile);
						fileBundleInstanceFile.setIsInvalid(false);
						fileBundleInstanceFile.setIsValid(false);
						fileBundleInstanceFile.setIsPrivate(false);
						fileBundleInstanceFile.setVersion(0L);
						
	
						// Inserted through the same data set that was queried, so the next call
						// sees this file and does not seed it again.
						fileBundleInstanceFile = filesDataSet.insert(fileBundleInstanceFile);
						
					}
					DIFLogger.getLogger().debug("Updated files for FileBundleInstance #" + fileBundleInstance.getId() + " of fileBundle #" + fileBundleInstance.getFileBundleId() + " in " + crono.getTimePassedAsFormattedString());
					return null;
				}
			});
			
		}
		catch (Exception e) {
			// Rethrown unchecked because the public overloads declare no checked exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Prefixed ids use the session's RAM instance and its own file set. Other ids must parse as a
	 * long, or parseLong throws NumberFormatException.
	 */
	public void updateFileBundleInstanceFiles(IDIFSession session, String fileBundleInstanceID) {
		boolean isRAMInstance = isFileBundleInstanceRAMIdentifier(fileBundleInstanceID);
		
		if (isRAMInstance) {
			FileBundleRAMInstance fileBundleInstanceInRAM = getRAMInstance(session, fileBundleInstanceID);
			updateFileBundleInstanceFiles(fileBundleInstanceInRAM.getFileBundleInstance(), fileBundleInstanceInRAM.getFiles());
		}
		else {
			updateFileBundleInstanceFiles(FileBundleInstance.getInstance(Long.parseLong(fileBundleInstanceID)));
		}
	}
	
	public FileBundleInstanceFile validate(FileBundleInstanceFile fileInstance, String userID, String userBusinessID, boolean persistToDatabase) throws DataSetException {
		// Mirrors invalidate: it sets valid and clears invalid, then stamps the user and time.
		if (canValidate(fileInstance)) {
			fileInstance.setIsValid(true);
			fileInstance.setIsInvalid(false);
			fileInstance.setValidateUserId(userID);
			fileInstance.setValidateUserBusinessId(userBusinessID);
			fileInstance.setValidateDate(new Timestamp(new Date().getTime()));
			
			if (persistToDatabase) {
				fileInstance = FileBundleInstanceFile.getDataSetInstance().update(fileInstance);
			}
		}
		
		return fileInstance;
	}
}
