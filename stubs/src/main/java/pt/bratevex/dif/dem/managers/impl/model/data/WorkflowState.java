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
 * Stand-in for the framework's WorkflowState record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowState implements IBeanAttributes {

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

		public String ISFINAL() {
			return path("isFinal");
		}

		public Workflow.Relations workflow() {
			return new Workflow.Relations(path("workflow"));
		}

		public WorkflowStateAction.Relations workflowStateActions() {
			return new WorkflowStateAction.Relations(path("workflowStateActions"));
		}

		public WorkflowStateStageAcl.Relations workflowStateStageAcls() {
			return new WorkflowStateStageAcl.Relations(path("workflowStateStageAcls"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<WorkflowState> getDataSetInstance() {
		return new HibernateDataSet<WorkflowState>(WorkflowState.class);
	}

	public static WorkflowState getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowState getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	@Lob
	private String descriptionTranslation;

	private boolean isFinal;

	private boolean isFinalSuccess;

	private boolean isGeneratePrivateMessage;

	private boolean isInitial;

	private String keyword;

	private String name;

	private String nameTranslation;

	private String privateMessageAcl;

	private String stageId;

	@Lob
	private String stageParameters;

	private boolean stageValidateAcl;

	private String stateTriggerType;

	@Lob
	private String uiConfig;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkflowSubProcess workflowSubProcess;

	@OneToMany(mappedBy = "workflowState")
	@OrderBy("id")
	private Set<WorkflowStateAction> workflowStateActions = new LinkedHashSet<WorkflowStateAction>();

	@OneToMany(mappedBy = "workflowState")
	@OrderBy("id")
	private Set<WorkflowStateStageAcl> workflowStateStageAcls = new LinkedHashSet<WorkflowStateStageAcl>();

	public String getDescriptionTranslation() {
		return descriptionTranslation;
	}

	public void setDescriptionTranslation(String descriptionTranslation) {
		this.descriptionTranslation = descriptionTranslation;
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

	public boolean isIsFinal() {
		return isFinal;
	}

	public void setIsFinal(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public boolean isIsFinalSuccess() {
		return isFinalSuccess;
	}

	public void setIsFinalSuccess(boolean isFinalSuccess) {
		this.isFinalSuccess = isFinalSuccess;
	}

	public boolean isIsGeneratePrivateMessage() {
		return isGeneratePrivateMessage;
	}

	public void setIsGeneratePrivateMessage(boolean isGeneratePrivateMessage) {
		this.isGeneratePrivateMessage = isGeneratePrivateMessage;
	}

	public boolean isIsInitial() {
		return isInitial;
	}

	public void setIsInitial(boolean isInitial) {
		this.isInitial = isInitial;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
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

	public String getPrivateMessageAcl() {
		return privateMessageAcl;
	}

	public void setPrivateMessageAcl(String privateMessageAcl) {
		this.privateMessageAcl = privateMessageAcl;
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

	public String getStateTriggerType() {
		return stateTriggerType;
	}

	public void setStateTriggerType(String stateTriggerType) {
		this.stateTriggerType = stateTriggerType;
	}

	public String getUiConfig() {
		return uiConfig;
	}

	public void setUiConfig(String uiConfig) {
		this.uiConfig = uiConfig;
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

	public Set<WorkflowStateAction> getWorkflowStateActions() {
		return workflowStateActions;
	}

	public void setWorkflowStateActions(Set<WorkflowStateAction> workflowStateActions) {
		this.workflowStateActions = workflowStateActions;
	}

	public Set<WorkflowStateStageAcl> getWorkflowStateStageAcls() {
		return workflowStateStageAcls;
	}

	public void setWorkflowStateStageAcls(Set<WorkflowStateStageAcl> workflowStateStageAcls) {
		this.workflowStateStageAcls = workflowStateStageAcls;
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
