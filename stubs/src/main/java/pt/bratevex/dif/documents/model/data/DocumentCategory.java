package pt.bratevex.dif.documents.model.data;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's DocumentCategory record.
 */
@Entity
@Access(AccessType.FIELD)
public class DocumentCategory implements IBeanAttributes {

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

		public Workflow.Relations workflow() {
			return new Workflow.Relations(path("workflow"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<DocumentCategory> getDataSetInstance() {
		return new HibernateDataSet<DocumentCategory>(DocumentCategory.class);
	}

	public static DocumentCategory getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static DocumentCategory getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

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

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Long getWorkflowId() {
		return workflow == null ? null : workflow.getId();
	}
}
