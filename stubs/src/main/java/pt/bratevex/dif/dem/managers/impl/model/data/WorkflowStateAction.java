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
 * Stand-in for the framework's WorkflowStateAction record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowStateAction implements IBeanAttributes {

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

		public String KEYWORD() {
			return path("keyword");
		}

		public WorkflowActionList.Relations workflowActionList() {
			return new WorkflowActionList.Relations(path("workflowActionList"));
		}

		public WorkflowActionStageAcl.Relations workflowActionStageAcls() {
			return new WorkflowActionStageAcl.Relations(path("workflowActionStageAcls"));
		}

		public WorkflowState.Relations workflowState() {
			return new WorkflowState.Relations(path("workflowState"));
		}

		public WorkflowStateAction.Relations workflowStateAction() {
			return new WorkflowStateAction.Relations(path("workflowStateAction"));
		}

		public WorkflowStateActionAcl.Relations workflowStateActionAcls() {
			return new WorkflowStateActionAcl.Relations(path("workflowStateActionAcls"));
		}

		public WorkflowStateAction.Relations workflowStateActions() {
			return new WorkflowStateAction.Relations(path("workflowStateActions"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowStateAction> getDataSetInstance() {
		return new HibernateDataSet<WorkflowStateAction>(WorkflowStateAction.class);
	}

	public static WorkflowStateAction getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowStateAction getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String actionType;

	private boolean autoMessageGeneration;

	private String businessRuleConditionId;

	private String buttonName;

	private String buttonNameTranslation;

	private boolean clearLogOnReturn;

	@Lob
	private String descriptionTranslation;

	private String executionRuleConditionId;

	private String groupId;

	private boolean hidden;

	private String iconImagePath;

	private boolean isGeneratePrivateMessage;

	private String keyword;

	private boolean mustComment;

	@Lob
	private String mustCommentDesc;

	@Lob
	private String mustCommentDescTrans;

	private String mustCommentHandler;

	private boolean mustCommentRequireTrans;

	private String mustCommentTitle;

	private String mustCommentTitleTrans;

	@Lob
	private String mustCommentUiConfig;

	private String name;

	private String nameTranslation;

	private Long onExecuteFormId;

	private String onExecuteStageId;

	@Lob
	private String onExecuteStageParam;

	@Lob
	private String onExecuteStageUiCfg;

	private String privateMessageAcl;

	private boolean showIfConditionFails;

	private String stageId;

	@Lob
	private String stageParameters;

	private boolean stageValidateAcl;

	private String triggerId;

	@Lob
	private String triggerParams;

	private String triggerType;

	@Lob
	private String uiConfig;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowActionList workflowActionList;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowState workflowState;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowStateAction workflowStateAction;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowSubProcess workflowSubProcess;

	@OneToMany(mappedBy = "workflowStateAction")
	@OrderBy("id")
	private Set<WorkflowActionStageAcl> workflowActionStageAcls = new LinkedHashSet<WorkflowActionStageAcl>();

	@OneToMany(mappedBy = "workflowStateAction")
	@OrderBy("id")
	private Set<WorkflowStateActionAcl> workflowStateActionAcls = new LinkedHashSet<WorkflowStateActionAcl>();

	@OneToMany(mappedBy = "workflowStateAction")
	@OrderBy("id")
	private Set<WorkflowStateAction> workflowStateActions = new LinkedHashSet<WorkflowStateAction>();

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public boolean isAutoMessageGeneration() {
		return autoMessageGeneration;
	}

	public void setAutoMessageGeneration(boolean autoMessageGeneration) {
		this.autoMessageGeneration = autoMessageGeneration;
	}

	public String getBusinessRuleConditionId() {
		return businessRuleConditionId;
	}

	public void setBusinessRuleConditionId(String businessRuleConditionId) {
		this.businessRuleConditionId = businessRuleConditionId;
	}

	public String getButtonName() {
		return buttonName;
	}

	public WorkflowStateAction setButtonName(String buttonName) {
		this.buttonName = buttonName;
		return this;
	}

	public String getButtonNameTranslation() {
		return buttonNameTranslation;
	}

	public void setButtonNameTranslation(String buttonNameTranslation) {
		this.buttonNameTranslation = buttonNameTranslation;
	}

	public boolean isClearLogOnReturn() {
		return clearLogOnReturn;
	}

	public void setClearLogOnReturn(boolean clearLogOnReturn) {
		this.clearLogOnReturn = clearLogOnReturn;
	}

	public String getDescriptionTranslation() {
		return descriptionTranslation;
	}

	public void setDescriptionTranslation(String descriptionTranslation) {
		this.descriptionTranslation = descriptionTranslation;
	}

	public String getExecutionRuleConditionId() {
		return executionRuleConditionId;
	}

	public void setExecutionRuleConditionId(String executionRuleConditionId) {
		this.executionRuleConditionId = executionRuleConditionId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getIconImagePath() {
		return iconImagePath;
	}

	public void setIconImagePath(String iconImagePath) {
		this.iconImagePath = iconImagePath;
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

	public boolean isIsGeneratePrivateMessage() {
		return isGeneratePrivateMessage;
	}

	public void setIsGeneratePrivateMessage(boolean isGeneratePrivateMessage) {
		this.isGeneratePrivateMessage = isGeneratePrivateMessage;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public boolean isMustComment() {
		return mustComment;
	}

	public void setMustComment(boolean mustComment) {
		this.mustComment = mustComment;
	}

	public String getMustCommentDesc() {
		return mustCommentDesc;
	}

	public void setMustCommentDesc(String mustCommentDesc) {
		this.mustCommentDesc = mustCommentDesc;
	}

	public String getMustCommentDescTrans() {
		return mustCommentDescTrans;
	}

	public void setMustCommentDescTrans(String mustCommentDescTrans) {
		this.mustCommentDescTrans = mustCommentDescTrans;
	}

	public String getMustCommentHandler() {
		return mustCommentHandler;
	}

	public void setMustCommentHandler(String mustCommentHandler) {
		this.mustCommentHandler = mustCommentHandler;
	}

	public boolean isMustCommentRequireTrans() {
		return mustCommentRequireTrans;
	}

	public void setMustCommentRequireTrans(boolean mustCommentRequireTrans) {
		this.mustCommentRequireTrans = mustCommentRequireTrans;
	}

	public String getMustCommentTitle() {
		return mustCommentTitle;
	}

	public void setMustCommentTitle(String mustCommentTitle) {
		this.mustCommentTitle = mustCommentTitle;
	}

	public String getMustCommentTitleTrans() {
		return mustCommentTitleTrans;
	}

	public void setMustCommentTitleTrans(String mustCommentTitleTrans) {
		this.mustCommentTitleTrans = mustCommentTitleTrans;
	}

	public String getMustCommentUiConfig() {
		return mustCommentUiConfig;
	}

	public void setMustCommentUiConfig(String mustCommentUiConfig) {
		this.mustCommentUiConfig = mustCommentUiConfig;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameTranslation() {
		return nameTranslation;
	}

	public void setNameTranslation(String nameTranslation) {
		this.nameTranslation = nameTranslation;
	}

	public Long getOnExecuteFormId() {
		return onExecuteFormId;
	}

	public void setOnExecuteFormId(Long onExecuteFormId) {
		this.onExecuteFormId = onExecuteFormId;
	}

	public String getOnExecuteStageId() {
		return onExecuteStageId;
	}

	public void setOnExecuteStageId(String onExecuteStageId) {
		this.onExecuteStageId = onExecuteStageId;
	}

	public String getOnExecuteStageParam() {
		return onExecuteStageParam;
	}

	public void setOnExecuteStageParam(String onExecuteStageParam) {
		this.onExecuteStageParam = onExecuteStageParam;
	}

	public String getOnExecuteStageUiCfg() {
		return onExecuteStageUiCfg;
	}

	public void setOnExecuteStageUiCfg(String onExecuteStageUiCfg) {
		this.onExecuteStageUiCfg = onExecuteStageUiCfg;
	}

	public String getPrivateMessageAcl() {
		return privateMessageAcl;
	}

	public void setPrivateMessageAcl(String privateMessageAcl) {
		this.privateMessageAcl = privateMessageAcl;
	}

	public boolean isShowIfConditionFails() {
		return showIfConditionFails;
	}

	public void setShowIfConditionFails(boolean showIfConditionFails) {
		this.showIfConditionFails = showIfConditionFails;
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

	public boolean isStageValidateAcl() {
		return stageValidateAcl;
	}

	public void setStageValidateAcl(boolean stageValidateAcl) {
		this.stageValidateAcl = stageValidateAcl;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public String getTriggerParams() {
		return triggerParams;
	}

	public void setTriggerParams(String triggerParams) {
		this.triggerParams = triggerParams;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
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

	public Set<WorkflowActionStageAcl> getWorkflowActionStageAcls() {
		return workflowActionStageAcls;
	}

	public void setWorkflowActionStageAcls(Set<WorkflowActionStageAcl> workflowActionStageAcls) {
		this.workflowActionStageAcls = workflowActionStageAcls;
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

	public Set<WorkflowStateActionAcl> getWorkflowStateActionAcls() {
		return workflowStateActionAcls;
	}

	public void setWorkflowStateActionAcls(Set<WorkflowStateActionAcl> workflowStateActionAcls) {
		this.workflowStateActionAcls = workflowStateActionAcls;
	}

	public Set<WorkflowStateAction> getWorkflowStateActions() {
		return workflowStateActions;
	}

	public void setWorkflowStateActions(Set<WorkflowStateAction> workflowStateActions) {
		this.workflowStateActions = workflowStateActions;
	}

	public WorkflowSubProcess getWorkflowSubProcess() {
		return workflowSubProcess;
	}

	public void setWorkflowSubProcess(WorkflowSubProcess workflowSubProcess) {
		this.workflowSubProcess = workflowSubProcess;
	}

	public Long getWorkflowSubProcessId() {
		return workflowSubProcess == null ? null : workflowSubProcess.getId();
	}
}
