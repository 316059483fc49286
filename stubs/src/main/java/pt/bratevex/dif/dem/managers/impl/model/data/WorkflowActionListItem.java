package pt.bratevex.dif.dem.managers.impl.model.data;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

import pt.bratevex.dif.model.dataset.AttributePath;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's WorkflowActionListItem record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowActionListItem implements IBeanAttributes {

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

		public WorkflowActionList.Relations workflowActionList() {
			return new WorkflowActionList.Relations(path("workflowActionList"));
		}

		public WorkflowAliTarget.Relations workflowAliTargets() {
			return new WorkflowAliTarget.Relations(path("workflowAliTargets"));
		}

		public WorkflowState.Relations workflowState() {
			return new WorkflowState.Relations(path("workflowState"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowActionListItem> getDataSetInstance() {
		return new HibernateDataSet<WorkflowActionListItem>(WorkflowActionListItem.class);
	}

	public static WorkflowActionListItem getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowActionListItem getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String actionItemBusinessId;

	private String actionType;

	private String businessAlertId;

	private String businessFlowActionId;

	private String businessRuleExecutionId;

	private Long executionOrder;

	private boolean failActionListOnError;

	@Lob
	private String parameters;

	@Lob
	private String uiConfig;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowActionList workflowActionList;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowState workflowState;

	@OneToMany(mappedBy = "workflowActionListItem")
	@OrderBy("id")
	private Set<WorkflowAliTarget> workflowAliTargets = new LinkedHashSet<WorkflowAliTarget>();

	public String getActionItemBusinessId() {
		return actionItemBusinessId;
	}

	public void setActionItemBusinessId(String actionItemBusinessId) {
		this.actionItemBusinessId = actionItemBusinessId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getBusinessAlertId() {
		return businessAlertId;
	}

	public void setBusinessAlertId(String businessAlertId) {
		this.businessAlertId = businessAlertId;
	}

	public String getBusinessFlowActionId() {
		return businessFlowActionId;
	}

	public void setBusinessFlowActionId(String businessFlowActionId) {
		this.businessFlowActionId = businessFlowActionId;
	}

	public String getBusinessRuleExecutionId() {
		return businessRuleExecutionId;
	}

	public void setBusinessRuleExecutionId(String businessRuleExecutionId) {
		this.businessRuleExecutionId = businessRuleExecutionId;
	}

	public Long getExecutionOrder() {
		return executionOrder;
	}

	public void setExecutionOrder(Long executionOrder) {
		this.executionOrder = executionOrder;
	}

	public boolean isFailActionListOnError() {
		return failActionListOnError;
	}

	public void setFailActionListOnError(boolean failActionListOnError) {
		this.failActionListOnError = failActionListOnError;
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

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getUiConfig() {
		return uiConfig;
	}

	public void setUiConfig(String uiConfig) {
		this.uiConfig = uiConfig;
	}

	public WorkflowActionList getWorkflowActionList() {
		return workflowActionList;
	}

	public void setWorkflowActionList(WorkflowActionList workflowActionList) {
		this.workflowActionList = workflowActionList;
	}

	public Set<WorkflowAliTarget> getWorkflowAliTargets() {
		return workflowAliTargets;
	}

	public void setWorkflowAliTargets(Set<WorkflowAliTarget> workflowAliTargets) {
		this.workflowAliTargets = workflowAliTargets;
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
}
