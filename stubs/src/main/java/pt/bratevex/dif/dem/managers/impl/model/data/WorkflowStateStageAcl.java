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
 * Stand-in for the framework's WorkflowStateStageAcl record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowStateStageAcl implements IBeanAttributes {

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

		public WorkflowState.Relations workflowState() {
			return new WorkflowState.Relations(path("workflowState"));
		}

		public WorkflowUserProfile.Relations workflowUserProfile() {
			return new WorkflowUserProfile.Relations(path("workflowUserProfile"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowStateStageAcl> getDataSetInstance() {
		return new HibernateDataSet<WorkflowStateStageAcl>(WorkflowStateStageAcl.class);
	}

	public static WorkflowStateStageAcl getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowStateStageAcl getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean readonly;

	private String stageId;

	@Lob
	private String stageParameters;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowState workflowState;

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

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public String getStageId() {
		return stageId;
	}

	public void setStageId(String stageId) {
		this.stageId = stageId;
	}

	public String getStageParameters() {
		return stageParameters;
	}

	public void setStageParameters(String stageParameters) {
		this.stageParameters = stageParameters;
	}

	public WorkflowState getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(WorkflowState workflowState) {
		this.workflowState = workflowState;
	}

	public Long getWorkflowStateId() {
		return workflowState == null ? null : workflowState.getId();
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
