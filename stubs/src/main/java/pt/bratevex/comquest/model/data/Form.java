package pt.bratevex.comquest.model.data;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's Form record.
 */
@Entity
@Access(AccessType.FIELD)
public class Form implements IBeanAttributes {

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

	public static HibernateDataSet<Form> getDataSetInstance() {
		return new HibernateDataSet<Form>(Form.class);
	}

	public static Form getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static Form getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String businessUid;

	private String title;

	public String getBusinessUid() {
		return businessUid;
	}

	public void setBusinessUid(String businessUid) {
		this.businessUid = businessUid;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
