package pt.bratevex.dif.dem.managers.impl.model.data;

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
 * Stand-in for the framework's ConversationMessage record.
 */
@Entity
@Access(AccessType.FIELD)
public class ConversationMessage implements IBeanAttributes {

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

		public Conversation.Relations conversation() {
			return new Conversation.Relations(path("conversation"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<ConversationMessage> getDataSetInstance() {
		return new HibernateDataSet<ConversationMessage>(ConversationMessage.class);
	}

	public static ConversationMessage getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static ConversationMessage getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private Timestamp creationDate;

	@Lob
	private String message;

	@Lob
	private String messageTranslation;

	@Lob
	private String details;

	@Lob
	private String detailsTranslation;

	private Long documentId;

	private boolean isPrivate;

	private boolean isSystemMessage;

	private String messageAcl;

	private Character messageType;

	private String userBusinessId;

	private String userDescription;

	private String userId;

	@ManyToOne(fetch = FetchType.LAZY)
	private Conversation conversation;

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public Long getConversationId() {
		return conversation == null ? null : conversation.getId();
	}

	public void setConversationProxyFromId(Long id) {
		this.conversation = id == null ? null : Conversation.getProxy(id);
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getDetailsTranslation() {
		return detailsTranslation;
	}

	public void setDetailsTranslation(String detailsTranslation) {
		this.detailsTranslation = detailsTranslation;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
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

	public boolean isIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isIsSystemMessage() {
		return isSystemMessage;
	}

	public void setIsSystemMessage(boolean isSystemMessage) {
		this.isSystemMessage = isSystemMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageAcl() {
		return messageAcl;
	}

	public void setMessageAcl(String messageAcl) {
		this.messageAcl = messageAcl;
	}

	public String getMessageTranslation() {
		return messageTranslation;
	}

	public void setMessageTranslation(String messageTranslation) {
		this.messageTranslation = messageTranslation;
	}

	public Character getMessageType() {
		return messageType;
	}

	public void setMessageType(Character messageType) {
		this.messageType = messageType;
	}

	public String getUserBusinessId() {
		return userBusinessId;
	}

	public void setUserBusinessId(String userBusinessId) {
		this.userBusinessId = userBusinessId;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
