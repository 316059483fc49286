/*
 * Holds what a workflow action needs to open its execution stage: the stage ID, a string parameter
 * map, a title, an action ID and keyword, and a UIConfigurationDialog with the dialog size and
 * display flags. Instances are built either from explicit values or from a stored
 * WorkflowStateAction record, whose JSON columns supply the UI settings and parameters. Most
 * setters return the instance so calls can be chained. The size and flag setters write through to
 * the dialog configuration. Parameters are given out as JSON or as key=value text joined by &.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.objects.messages.MessageUtils;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * Definition of the stage executed by a workflow action, with its parameters and dialog UI configuration.
 */
public class OnExecuteStageDefinition implements IOnExecuteStageActionForm {
	/**
	 * The api based workflow action record ID
	 */
	private String		actionID;
	
	/**
	 * The api based workflow action reference keyword
	 */
	private String 		actionKeyword;
	/**
	 * onExecuteStage parameters for stage definition
	 */
	private Map<String, String> parameters;
	/**
	 * onExecuteStage stage identification
	 */
	private String		stageID;
	/**
	 * onExecuteStage UI definitions
	 */
	private UIConfigurationDialog uiConfiguration = new UIConfigurationDialog();
	/**
	 * onExecuteStage UI title
	 */
	private String title;

	/**
	 * Same as the four-argument constructor with the auto-open flag left false.
	 */
	public OnExecuteStageDefinition(String stageID, Integer width, Integer height) {
		this(stageID, width, height, false);
	}

	/**
	 * Writes the size and flag into the configuration created by the field initialiser; null width
	 * or height are passed on unchanged.
	 */
	public OnExecuteStageDefinition(String stageID, Integer width, Integer height, boolean autoOpenOnPageLoad) {
		this.stageID 		= stageID;

		getUiConfiguration().setWidth(width);
		getUiConfiguration().setHeight(height);
		getUiConfiguration().setAutoOpenOnPageLoad(autoOpenOnPageLoad);
	}
	/**
	 * Leaves width and height null and auto-open false.
	 */
	public OnExecuteStageDefinition(String stageID) {
		this(stageID, (Integer) null, (Integer) null);
	}
	public OnExecuteStageDefinition(String stageID, String... params) {
		this(stageID);

		setParameters(params);
	}

	public OnExecuteStageDefinition(String stageID, Map<String, String> params) {
		this(stageID);

		setParameters(params);
	}

	/**
	 * The language chooses which translation of the record's name becomes the title.
	 */
	public OnExecuteStageDefinition(final WorkflowStateAction stateActionRecord, final String language) {
		this(stateActionRecord.getOnExecuteStageId());
		this.title = MessageUtils.getTranslation(language, stateActionRecord.getName(), stateActionRecord.getNameTranslation());
		this.actionID = stateActionRecord.getId().toString();
		this.actionKeyword = stateActionRecord.getKeyword();
		// Replaces the configuration made by the chained constructor, so the null sizes and false
		// auto-open set there are discarded in favour of whatever fromJSON returns for the
		// record's UI column.
		this.uiConfiguration = JSONUtils.fromJSON(stateActionRecord.getOnExecuteStageUiCfg(), UIConfigurationDialog.class);
		// With a blank parameter column the parameters stay null; getParametersAsURL checks for
		// that case.
		if (StringUtils.isNotBlank(stateActionRecord.getOnExecuteStageParam())) {
			final Map<String, String> params = new HashMap<>();
			JSONUtils.jsonToMap(stateActionRecord.getOnExecuteStageParam()).entrySet().forEach(parameterEntry -> {
				// Each parsed value goes through toStringOrNull so that it fits the String-valued
				// map.
				params.put(parameterEntry.getKey(), StringUtils.toStringOrNull(parameterEntry.getValue()));
			});
			this.setParameters(params);
		}
	}

	public void activateDefaults() {
		getUiConfiguration().activateDefaults();
	}

	@Override
	public String getActionID() {
		return actionID;
	}

	@Override
	public String getActionKeyword() {
		return actionKeyword;
	}

	@Override
	public boolean getIsDynamicForm() {
		// Always false for this type.
		return false;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes the caller makes to that map
	 * show through here.
	 */
	public OnExecuteStageDefinition setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
		return this;
	}

	public OnExecuteStageDefinition setParameters(String... parameters) {
		return setParameters(CollectionUtils.toMap(parameters));
	}

	public String getParametersAsAJAX() {
		return JSONUtils.mapToJson(getParameters());
	}

	public String getParametersAsURL() {
		// Works on a fresh map, so the two form-submit keys are never added to the stored
		// parameters.
		Map<String, String> params = new HashMap<String, String>();

		if (getParameters() != null) {
			params.putAll(getParameters());
		}
		// These puts come after putAll, so they override any caller parameter with the same key.
		// The value is the text null, not a Java null. For example, {id=5} gives the pairs id=5,
		// _formsubmitname=null and _formsubmitstage=null, joined by &.
		params.put("_formsubmitname", "null");
		params.put("_formsubmitstage", "null");

		return CollectionUtils.keyValueMapToString(params, "&", "=");
	}

	public String getStageID() {
		return stageID;
	}

	public OnExecuteStageDefinition setStageID(String stageID) {
		this.stageID = stageID;
		return this;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public UIConfigurationDialog getUiConfiguration() {
		return uiConfiguration;
	}

	/**
	 * This accessor and the flag and size setters below act on the current dialog configuration.
	 * After the record constructor, that is the JSON-parsed object.
	 */
	public boolean isAutoOpenOnPageLoad() {
	    return getUiConfiguration().isAutoOpenOnPageLoad();
	}
	
	public OnExecuteStageDefinition setAutoOpenOnPageLoad(boolean autoOpenOnPageLoad) {
	    getUiConfiguration().setAutoOpenOnPageLoad(autoOpenOnPageLoad);
	    return this;
	}

	public boolean isAutoSize() {
		return getUiConfiguration().isAutoSize();
	}

	public OnExecuteStageDefinition setAutoSize(boolean autoSize) {
		getUiConfiguration().setAutoSize(autoSize);
		return this;
	}

    @Override
    public boolean isRenderAsIFrame() {
        return getUiConfiguration().isRenderAsIFrame();
    }
    
    public OnExecuteStageDefinition setRenderAsIFrame(boolean renderAsIFrame) {
        getUiConfiguration().setRenderAsIFrame(renderAsIFrame);
        return this;
    }

    public OnExecuteStageDefinition setHeight(Integer height) {
        getUiConfiguration().setHeight(height);
        return this;
    }

    public OnExecuteStageDefinition setWidth(Integer width) {
        getUiConfiguration().setWidth(width);
        return this;
    }
    
}
