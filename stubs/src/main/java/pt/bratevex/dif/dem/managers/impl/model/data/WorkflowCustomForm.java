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
 * Stand-in for the framework's WorkflowCustomForm record.
 */
@Entity
@Access(AccessType.FIELD)
public class WorkflowCustomForm implements IBeanAttributes {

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

	public static HibernateDataSet<WorkflowCustomForm> getDataSetInstance() {
		return new HibernateDataSet<WorkflowCustomForm>(WorkflowCustomForm.class);
	}

	public static WorkflowCustomForm getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static WorkflowCustomForm getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String bindExecutedToStageId;

	private String businessId;

	@Lob
	private String description;

	@Lob
	private String descriptionTranslation;

	private String formName;

	private String name;

	private String nameTranslation;

	private Long position;

	private String stageId;

	private String treePath;

	private String treePathTranslation;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workflow workflow;

	public String getBindExecutedToStageId() {
		return bindExecutedToStageId;
	}

	public void setBindExecutedToStageId(String bindExecutedToStageId) {
		this.bindExecutedToStageId = bindExecutedToStageId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionTranslation() {
		return descriptionTranslation;
	}

	public void setDescriptionTranslation(String descriptionTranslation) {
		this.descriptionTranslation = descriptionTranslation;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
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

	public String getNameTranslation() {
		return nameTranslation;
	}

	public void setNameTranslation(String nameTranslation) {
		this.nameTranslation = nameTranslation;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public String getStageId() {
		return stageId;
	}

	public void setStageId(String stageId) {
		this.stageId = stageId;
	}

	public String getTreePath() {
		return treePath;
	}

	public void setTreePath(String treePath) {
		this.treePath = treePath;
	}

	public String getTreePathTranslation() {
		return treePathTranslation;
	}

	public void setTreePathTranslation(String treePathTranslation) {
		this.treePathTranslation = treePathTranslation;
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
