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
 * Stand-in for the framework's WorkflowActionStageAcl record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowActionStageAcl implements IBeanAttributes {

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

	public static HibernateDataSet<WorkflowActionStageAcl> getDataSetInstance() {
		return new HibernateDataSet<WorkflowActionStageAcl>(WorkflowActionStageAcl.class);
	}

	public static WorkflowActionStageAcl getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowActionStageAcl getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean readonly;

	private String stageId;

	@Lob
	private String stageParameters;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowStateAction workflowStateAction;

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
