package pt.bratevex.dif.utils.extensions.document;

import java.sql.Timestamp;

/**
 * Stand-in for the framework's document of the repository: its content and data.
 */
public class DocumentRepositoryEntry {

	private byte[] bytes;

	private Timestamp creationDate;

	private String creatorID;

	private String description;

	private Long documentCategoryId;

	private String fileName;

	private Long id;

	private String mimeType;

	private String name;

	private boolean viewable = true;

	public byte[] getBytes() {
		return bytes;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public String getCreatorID() {
		return creatorID;
	}

	public String getDescription() {
		return description;
	}

	public Long getDocumentCategoryId() {
		return documentCategoryId;
	}

	public String getFileName() {
		return fileName;
	}

	public Long getId() {
		return id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public boolean isViewable() {
		return viewable;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public void setCreatorID(String creatorID) {
		this.creatorID = creatorID;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDocumentCategoryId(Long documentCategoryId) {
		this.documentCategoryId = documentCategoryId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setViewable(boolean viewable) {
		this.viewable = viewable;
	}
}
