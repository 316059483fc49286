package pt.bratevex.dif.dem.managers.impl.model.data;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's WorkflowActionList record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowActionList implements IBeanAttributes {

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

		public WorkflowActionListItem.Relations workflowActionListItems() {
			return new WorkflowActionListItem.Relations(path("workflowActionListItems"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowActionList> getDataSetInstance() {
		return new HibernateDataSet<WorkflowActionList>(WorkflowActionList.class);
	}

	public static WorkflowActionList getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowActionList getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

	@OneToMany(mappedBy = "workflowActionList")
	@OrderBy("id")
	private Set<WorkflowActionListItem> workflowActionListItems = new LinkedHashSet<WorkflowActionListItem>();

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

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Long getWorkflowId() {
		return workflow == null ? null : workflow.getId();
	}

	public Set<WorkflowActionListItem> getWorkflowActionListItems() {
		return workflowActionListItems;
	}

	public void setWorkflowActionListItems(Set<WorkflowActionListItem> workflowActionListItems) {
		this.workflowActionListItems = workflowActionListItems;
	}
}
