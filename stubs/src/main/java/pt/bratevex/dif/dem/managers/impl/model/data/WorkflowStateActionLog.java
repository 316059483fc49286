package pt.bratevex.dif.dem.managers.impl.model.data;

import java.sql.Timestamp;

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
 * Stand-in for the framework's WorkflowStateActionLog record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowStateActionLog implements IBeanAttributes {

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

		public WorkflowStateAction.Relations workflowStateAction() {
			return new WorkflowStateAction.Relations(path("workflowStateAction"));
		}

		public WorkflowUserProfile.Relations workflowUserProfile() {
			return new WorkflowUserProfile.Relations(path("workflowUserProfile"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowStateActionLog> getDataSetInstance() {
		return new HibernateDataSet<WorkflowStateActionLog>(WorkflowStateActionLog.class);
	}

	public static WorkflowStateActionLog getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowStateActionLog getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private Timestamp actionDate;

	private String userBusinessId;

	private String userId;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowInstance workflowInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowStateAction workflowStateAction;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowUserProfile workflowUserProfile;

	public Timestamp getActionDate() {
		return actionDate;
	}

	public void setActionDate(Timestamp actionDate) {
		this.actionDate = actionDate;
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

	public String getUserBusinessId() {
		return userBusinessId;
	}

	public void setUserBusinessId(String userBusinessId) {
		this.userBusinessId = userBusinessId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public WorkflowStateAction getWorkflowStateAction() {
		return workflowStateAction;
	}

	public void setWorkflowStateAction(WorkflowStateAction workflowStateAction) {
		this.workflowStateAction = workflowStateAction;
	}

	public Long getWorkflowStateActionId() {
		return workflowStateAction == null ? null : workflowStateAction.getId();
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
