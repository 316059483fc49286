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
 * Stand-in for the framework's Workflow record.
 */
@Entity
@Access(AccessType.FIELD)
public class Workflow implements IBeanAttributes {

	/**
	 * The attribute paths of this entity, for queries.
	 */
	public static class Relations extends AttributePath {

		public Relations(String path) {
			super(path);
		}

		public String BUSINESSCLASSID() {
			return path("businessClassId");
		}

		public String BUSINESSVERSION() {
			return path("businessVersion");
		}

		public String ID() {
			return path("id");
		}

		public String VERSION() {
			return path("version");
		}

		public FileBundle.Relations fileBundle() {
			return new FileBundle.Relations(path("fileBundle"));
		}

		public WorkflowState.Relations workflowStates() {
			return new WorkflowState.Relations(path("workflowStates"));
		}
	}

	public static Relations FK() {
		return new Relations(null);
	}

	public static HibernateDataSet<Workflow> getDataSetInstance() {
		return new HibernateDataSet<Workflow>(Workflow.class);
	}

	public static Workflow getInstance(Long id) {
		return getDataSetInstance().get(id);
	}

	public static Workflow getProxy(Long id) {
		return getDataSetInstance().getProxy(id);
	}

	private Long id;

	private String applicationId;

	private String businessClassId;

	private Long businessVersion;

	@Lob
	private String description;

	private boolean isActive;

	private boolean isCustomized;

	private String name;

	private String nameTranslation;

	private String stageId;

	@Lob
	private String stageParameters;

	private Long version;

	@ManyToOne(fetch = FetchType.LAZY)
	private FileBundle fileBundle;

	@OneToMany(mappedBy = "workflow")
	@OrderBy("id")
	private Set<WorkflowActionList> workflowActionLists = new LinkedHashSet<WorkflowActionList>();

	@OneToMany(mappedBy = "workflow")
	@OrderBy("id")
	private Set<WorkflowCustomForm> workflowCustomForms = new LinkedHashSet<WorkflowCustomForm>();

	@OneToMany(mappedBy = "workflow")
	@OrderBy("id")
	private Set<WorkflowDynamicForm> workflowDynamicForms = new LinkedHashSet<WorkflowDynamicForm>();

	@OneToMany(mappedBy = "workflow")
	@OrderBy("id")
	private Set<WorkflowState> workflowStates = new LinkedHashSet<WorkflowState>();

	@OneToMany(mappedBy = "workflow")
	@OrderBy("id")
	private Set<WorkflowUserProfile> workflowUserProfiles = new LinkedHashSet<WorkflowUserProfile>();

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getBusinessClassId() {
		return businessClassId;
	}

	public void setBusinessClassId(String businessClassId) {
		this.businessClassId = businessClassId;
	}

	public Long getBusinessVersion() {
		return businessVersion;
	}

	public void setBusinessVersion(Long businessVersion) {
		this.businessVersion = businessVersion;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FileBundle getFileBundle() {
		return fileBundle;
	}

	public void setFileBundle(FileBundle fileBundle) {
		this.fileBundle = fileBundle;
	}

	public Long getFileBundleId() {
		return fileBundle == null ? null : fileBundle.getId();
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

	public boolean isIsActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isIsCustomized() {
		return isCustomized;
	}

	public void setIsCustomized(boolean isCustomized) {
		this.isCustomized = isCustomized;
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

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Set<WorkflowActionList> getWorkflowActionLists() {
		return workflowActionLists;
	}

	public void setWorkflowActionLists(Set<WorkflowActionList> workflowActionLists) {
		this.workflowActionLists = workflowActionLists;
	}

	public Set<WorkflowCustomForm> getWorkflowCustomForms() {
		return workflowCustomForms;
	}

	public void setWorkflowCustomForms(Set<WorkflowCustomForm> workflowCustomForms) {
		this.workflowCustomForms = workflowCustomForms;
	}

	public Set<WorkflowDynamicForm> getWorkflowDynamicForms() {
		return workflowDynamicForms;
	}

	public void setWorkflowDynamicForms(Set<WorkflowDynamicForm> workflowDynamicForms) {
		this.workflowDynamicForms = workflowDynamicForms;
	}

	public Set<WorkflowState> getWorkflowStates() {
		return workflowStates;
	}

	public void setWorkflowStates(Set<WorkflowState> workflowStates) {
		this.workflowStates = workflowStates;
	}

	public Set<WorkflowUserProfile> getWorkflowUserProfiles() {
		return workflowUserProfiles;
	}

	public void setWorkflowUserProfiles(Set<WorkflowUserProfile> workflowUserProfiles) {
		this.workflowUserProfiles = workflowUserProfiles;
	}
}
