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
 * Stand-in for the framework's FileBundleInstance record.
 */
@Entity
@Access(AccessType.FIELD)
public class FileBundleInstance implements IBeanAttributes {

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
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<FileBundleInstance> getDataSetInstance() {
		return new HibernateDataSet<FileBundleInstance>(FileBundleInstance.class);
	}

	public static FileBundleInstance getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static FileBundleInstance getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean isOpen;

	private Timestamp creationDate;

	private Timestamp closeDate;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundle fileBundle;

	public Timestamp getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Timestamp closeDate) {
		this.closeDate = closeDate;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public FileBundle getFileBundle() {
		return fileBundle;
	}

	public void setFileBundle(FileBundle fileBundle) {
		this.fileBundle = fileBundle;
	}

	public Long getFileBundleId() {
		return fileBundle == null ? null : fileBundle.getId();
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

	public boolean isIsOpen() {
		return isOpen;
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
}
