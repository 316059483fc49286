package pt.bratevex.dif.dem.managers.impl.model.data;

import java.sql.Timestamp;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's FileBundleInstanceFile record.
 */
@Entity
@Access(AccessType.FIELD)
public class FileBundleInstanceFile implements IBeanAttributes {

	/**
	 * The attribute paths of this entity, for queries.
	 */
	public static class Relations extends AttributePath {

		public Relations(String path) {
			super(path);
		}

		public String ID() {
			return path("id");
		}

		public FileBundleFile.Relations fileBundleFile() {
			return new FileBundleFile.Relations(path("fileBundleFile"));
		}

		public FileBundleInstance.Relations fileBundleInstance() {
			return new FileBundleInstance.Relations(path("fileBundleInstance"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<FileBundleInstanceFile> getDataSetInstance() {
		return new HibernateDataSet<FileBundleInstanceFile>(FileBundleInstanceFile.class);
	}

	public static FileBundleInstanceFile getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static FileBundleInstanceFile getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private Long documentId;

	private boolean isInvalid;

	private boolean isValid;

	private boolean isPrivate;

	private String uploadUserId;

	private Timestamp validateDate;

	private String validateUserBusinessId;

	private String validateUserId;

	private Long version;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundleFile fileBundleFile;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundleInstance fileBundleInstance;

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public FileBundleFile getFileBundleFile() {
		return fileBundleFile;
	}

	public void setFileBundleFile(FileBundleFile fileBundleFile) {
		this.fileBundleFile = fileBundleFile;
	}

	public Long getFileBundleFileId() {
		return fileBundleFile == null ? null : fileBundleFile.getId();
	}

	public FileBundleInstance getFileBundleInstance() {
		return fileBundleInstance;
	}

	public void setFileBundleInstance(FileBundleInstance fileBundleInstance) {
		this.fileBundleInstance = fileBundleInstance;
	}

	public Long getFileBundleInstanceId() {
		return fileBundleInstance == null ? null : fileBundleInstance.getId();
	}

	/**
	 * Read through its getter, so that a lazy proxy gives its ID without loading.
	 */
	@Id
	@GeneratedValue
	@Access(AccessType.PROPERTY)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isIsInvalid() {
		return isInvalid;
	}

	public void setIsInvalid(boolean isInvalid) {
		this.isInvalid = isInvalid;
	}

	public boolean isIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isIsValid() {
		return isValid;
	}

	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}

	public String getUploadUserId() {
		return uploadUserId;
	}

	public void setUploadUserId(String uploadUserId) {
		this.uploadUserId = uploadUserId;
	}

	public Timestamp getValidateDate() {
		return validateDate;
	}

	public void setValidateDate(Timestamp validateDate) {
		this.validateDate = validateDate;
	}

	public String getValidateUserBusinessId() {
		return validateUserBusinessId;
	}

	public void setValidateUserBusinessId(String validateUserBusinessId) {
		this.validateUserBusinessId = validateUserBusinessId;
	}

	public String getValidateUserId() {
		return validateUserId;
	}

	public void setValidateUserId(String validateUserId) {
		this.validateUserId = validateUserId;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
