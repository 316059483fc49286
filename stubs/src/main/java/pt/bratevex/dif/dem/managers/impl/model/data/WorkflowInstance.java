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
 * Stand-in for the framework's WorkflowInstance record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowInstance implements IBeanAttributes {

	/**
	 * The attribute paths of this entity, for queries.
	 */
	public static class Relations extends AttributePath {

		public Relations(String path) {
			super(path);
		}

		public String HASPENDINGTIMEEVENT() {
			return path("hasPendingTimeEvent");
		}

		public String ID() {
			return path("id");
		}

		public Conversation.Relations conversation() {
			return new Conversation.Relations(path("conversation"));
		}

		public FileBundleInstance.Relations fileBundleInstance() {
			return new FileBundleInstance.Relations(path("fileBundleInstance"));
		}

		public Workflow.Relations workflow() {
			return new Workflow.Relations(path("workflow"));
		}

		public WorkflowState.Relations workflowState() {
			return new WorkflowState.Relations(path("workflowState"));
		}

		public WorkflowStateAction.Relations workflowStateAction() {
			return new WorkflowStateAction.Relations(path("workflowStateAction"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowInstance> getDataSetInstance() {
		return new HibernateDataSet<WorkflowInstance>(WorkflowInstance.class);
	}

	public static WorkflowInstance getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowInstance getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private boolean allowVersionUpgrade;

	private String businessId;

	private String creatorUserId;

	private boolean hasPendingTimeEvent;

	private Timestamp lastChangeDate;

	private Timestamp startDate;

	@ManyToOne(fetch = FetchType.LAZY)
	private Conversation conversation;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundleInstance fileBundleInstance;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowState workflowState;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowStateAction workflowStateAction;

	public boolean isAllowVersionUpgrade() {
		return allowVersionUpgrade;
	}

	public void setAllowVersionUpgrade(boolean allowVersionUpgrade) {
		this.allowVersionUpgrade = allowVersionUpgrade;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public Long getConversationId() {
		return conversation == null ? null : conversation.getId();
	}

	public void setConversationProxyFromId(Long id) {
		this.conversation = id == null ? null : Conversation.getProxy(id);
	}

	public String getCreatorUserId() {
		return creatorUserId;
	}

	public void setCreatorUserId(String creatorUserId) {
		this.creatorUserId = creatorUserId;
	}

	public FileBundleInstance getFileBundleInstance() {
		return fileBundleInstance;
	}

	public void setFileBundleInstance(FileBundleInstance fileBundleInstance) {
		this.fileBundleInstance = fileBundleInstance;
	}

	public Long getFileBundleInstanceId() {
		return fileBundleInstance == null ? null : fileBundleInstance.getId();
	}

	public boolean isHasPendingTimeEvent() {
		return hasPendingTimeEvent;
	}

	public void setHasPendingTimeEvent(boolean hasPendingTimeEvent) {
		this.hasPendingTimeEvent = hasPendingTimeEvent;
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

	public Timestamp getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(Timestamp lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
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

	public WorkflowState getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(WorkflowState workflowState) {
		this.workflowState = workflowState;
	}

	public Long getWorkflowStateId() {
		return workflowState == null ? null : workflowState.getId();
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
}
