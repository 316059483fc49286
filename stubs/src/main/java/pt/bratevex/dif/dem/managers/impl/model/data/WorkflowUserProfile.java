package pt.bratevex.dif.dem.managers.impl.model.data;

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
 * Stand-in for the framework's WorkflowUserProfile record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowUserProfile implements IBeanAttributes {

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

	public static HibernateDataSet<WorkflowUserProfile> getDataSetInstance() {
		return new HibernateDataSet<WorkflowUserProfile>(WorkflowUserProfile.class);
	}

	public static WorkflowUserProfile getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowUserProfile getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean canStartNewWkfInstance;

	private String groupId;

	private String name;

	private String profileBusinessId;

	@Lob
	private String profileBusinessIdParams;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

	public boolean isCanStartNewWkfInstance() {
		return canStartNewWkfInstance;
	}

	public void setCanStartNewWkfInstance(boolean canStartNewWkfInstance) {
		this.canStartNewWkfInstance = canStartNewWkfInstance;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfileBusinessId() {
		return profileBusinessId;
	}

	public void setProfileBusinessId(String profileBusinessId) {
		this.profileBusinessId = profileBusinessId;
	}

	public String getProfileBusinessIdParams() {
		return profileBusinessIdParams;
	}

	public void setProfileBusinessIdParams(String profileBusinessIdParams) {
		this.profileBusinessIdParams = profileBusinessIdParams;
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
