package pt.bratevex.dif.dem.managers.impl.model.data;

import java.sql.Timestamp;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's Conversation record.
 */
@Entity
@Access(AccessType.FIELD)
public class Conversation implements IBeanAttributes {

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

	public static HibernateDataSet<Conversation> getDataSetInstance() {
		return new HibernateDataSet<Conversation>(Conversation.class);
	}

	public static Conversation getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static Conversation getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean isOpen;

	private Timestamp creationDate;

	private Timestamp closeDate;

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
