package pt.bratevex.dif.documents.model.data;

import java.sql.Timestamp;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's Documents record.
 */
@Entity
@Access(AccessType.FIELD)
public class Documents implements IBeanAttributes {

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
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<Documents> getDataSetInstance() {
		return new HibernateDataSet<Documents>(Documents.class);
	}

	public static Documents getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static Documents getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	@Lob
	private byte[] bytes;

	private Timestamp creationDate;

	private String creatorId;

	@Lob
	private String description;

	private String fileName;

	private boolean isViewable;

	private String mimeType;

	private String name;

	private Long workflowInstanceId;

	@ManyToOne(fetch = FetchType.LAZY)
	private DocumentCategory documentCategory;

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DocumentCategory getDocumentCategory() {
		return documentCategory;
	}

	public void setDocumentCategory(DocumentCategory documentCategory) {
		this.documentCategory = documentCategory;
	}

	public Long getDocumentCategoryId() {
		return documentCategory == null ? null : documentCategory.getId();
	}

	public void setDocumentCategoryProxyFromId(Long id) {
		this.documentCategory = id == null ? null : DocumentCategory.getProxy(id);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public boolean isIsViewable() {
		return isViewable;
	}

	public void setIsViewable(boolean isViewable) {
		this.isViewable = isViewable;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getWorkflowInstanceId() {
		return workflowInstanceId;
	}

	public void setWorkflowInstanceId(Long workflowInstanceId) {
		this.workflowInstanceId = workflowInstanceId;
	}
}
