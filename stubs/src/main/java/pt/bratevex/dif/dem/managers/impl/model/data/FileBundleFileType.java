package pt.bratevex.dif.dem.managers.impl.model.data;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's FileBundleFileType record.
 */
@Entity
@Access(AccessType.FIELD)
public class FileBundleFileType implements IBeanAttributes {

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

	public static HibernateDataSet<FileBundleFileType> getDataSetInstance() {
		return new HibernateDataSet<FileBundleFileType>(FileBundleFileType.class);
	}

	public static FileBundleFileType getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static FileBundleFileType getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
