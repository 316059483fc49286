package pt.bratevex.dif.dem.managers.impl.model.data;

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
 * Stand-in for the framework's FileBundleFile record.
 */
@Entity
@Access(AccessType.FIELD)
public class FileBundleFile implements IBeanAttributes {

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

		public FileBundle.Relations fileBundle() {
			return new FileBundle.Relations(path("fileBundle"));
		}

		public FileBundleFileType.Relations fileType() {
			return new FileBundleFileType.Relations(path("fileType"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<FileBundleFile> getDataSetInstance() {
		return new HibernateDataSet<FileBundleFile>(FileBundleFile.class);
	}

	public static FileBundleFile getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static FileBundleFile getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String title;

	private boolean hasValidation;

	private boolean isMandatory;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundle fileBundle;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundleFileType fileType;

	public FileBundle getFileBundle() {
		return fileBundle;
	}

	public void setFileBundle(FileBundle fileBundle) {
		this.fileBundle = fileBundle;
	}

	public Long getFileBundleId() {
		return fileBundle == null ? null : fileBundle.getId();
	}

	public FileBundleFileType getFileType() {
		return fileType;
	}

	public void setFileType(FileBundleFileType fileType) {
		this.fileType = fileType;
	}

	public boolean isHasValidation() {
		return hasValidation;
	}

	public void setHasValidation(boolean hasValidation) {
		this.hasValidation = hasValidation;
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

	public boolean isIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
