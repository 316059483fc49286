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
 * Stand-in for the framework's WorkflowAliTarget record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowAliTarget implements IBeanAttributes {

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

		public WorkflowUserProfile.Relations workflowUserProfile() {
			return new WorkflowUserProfile.Relations(path("workflowUserProfile"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowAliTarget> getDataSetInstance() {
		return new HibernateDataSet<WorkflowAliTarget>(WorkflowAliTarget.class);
	}

	public static WorkflowAliTarget getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowAliTarget getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String userId;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowActionListItem workflowActionListItem;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowUserProfile workflowUserProfile;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public WorkflowActionListItem getWorkflowActionListItem() {
		return workflowActionListItem;
	}

	public void setWorkflowActionListItem(WorkflowActionListItem workflowActionListItem) {
		this.workflowActionListItem = workflowActionListItem;
	}

	public WorkflowUserProfile getWorkflowUserProfile() {
		return workflowUserProfile;
	}

	public void setWorkflowUserProfile(WorkflowUserProfile workflowUserProfile) {
		this.workflowUserProfile = workflowUserProfile;
	}

	public Long getWorkflowUserProfileId() {
		return workflowUserProfile == null ? null : workflowUserProfile.getId();
	}
}
