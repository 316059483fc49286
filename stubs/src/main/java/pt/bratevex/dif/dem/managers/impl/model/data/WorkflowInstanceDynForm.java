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
 * Stand-in for the framework's WorkflowInstanceDynForm record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowInstanceDynForm implements IBeanAttributes {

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

		public WorkflowInstance.Relations workflowInstance() {
			return new WorkflowInstance.Relations(path("workflowInstance"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowInstanceDynForm> getDataSetInstance() {
		return new HibernateDataSet<WorkflowInstanceDynForm>(WorkflowInstanceDynForm.class);
	}

	public static WorkflowInstanceDynForm getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowInstanceDynForm getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowInstance workflowInstance;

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

	public WorkflowInstance getWorkflowInstance() {
		return workflowInstance;
	}

	public void setWorkflowInstance(WorkflowInstance workflowInstance) {
		this.workflowInstance = workflowInstance;
	}

	public Long getWorkflowInstanceId() {
		return workflowInstance == null ? null : workflowInstance.getId();
	}
}
