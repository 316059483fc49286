/*
 * Holds the settings of the form opened when a state action runs: the form ID, action ID and
 * keyword, a translated title and a dialog UI configuration. It is built either in code from a
 * form ID with optional width and height, then adjusted through the chaining setters, or from a
 * stored state action record whose ID, keyword, translated name and JSON UI configuration are
 * copied in. Size and iframe settings all live in the UIConfigurationDialog, which this class
 * forwards to.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.objects.messages.MessageUtils;
import pt.bratevex.dif.utils.http.JSONUtils;

public class OnExecuteFormDefinition implements IOnExecuteStageActionForm {

	private String					actionID;
	private String					actionKeyword;
	private Long 					formID;
	private String                  title;
	/**
	 * Created up front so the size constructor and setters can write to it at once; the record
	 * constructor replaces it.
	 */
	private UIConfigurationDialog	uiConfiguration	= new UIConfigurationDialog();

	public OnExecuteFormDefinition(Long formID) {
		// The casts select the width/height overload, leaving both sizes null.
		this(formID, (Integer) null, (Integer) null);
	}

	public OnExecuteFormDefinition(Long formID, Integer width, Integer height) {
		this.formID = formID;
		getUiConfiguration().setWidth(width);
		getUiConfiguration().setHeight(height);
	}

	public OnExecuteFormDefinition(WorkflowStateAction stateActionRecord, String language) {
		this(stateActionRecord.getOnExecuteFormId());
		actionID = stateActionRecord.getId().toString();
		actionKeyword = stateActionRecord.getKeyword();
		title = MessageUtils.getTranslation(language, stateActionRecord.getName(),
				stateActionRecord.getNameTranslation());
		// Replaces the default dialog, sized with nulls by the chained constructor, with the
		// configuration parsed from the record's JSON.
		uiConfiguration = JSONUtils.fromJSON(stateActionRecord.getOnExecuteStageUiCfg(),
				UIConfigurationDialog.class);
	}

	public void activateDefaults() {
		getUiConfiguration().activateDefaults();
	}

	@Override
	public String getActionID() {
		return actionID;
	}

	public String getActionKeyword() {
		return actionKeyword;
	}

	public Long getFormID() {
		return formID;
	}

	@Override
	public boolean getIsDynamicForm() {
		// Reports a dynamic form whatever the form ID holds.
		return true;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public UIConfigurationDialog getUiConfiguration() {
		return uiConfiguration;
	}

	@Override
	public boolean isRenderAsIFrame() {
		return getUiConfiguration().isRenderAsIFrame();
	}

	public OnExecuteFormDefinition setRenderAsIFrame(boolean renderAsIFrame) {
		getUiConfiguration().setRenderAsIFrame(renderAsIFrame);
		return this;
	}

	public OnExecuteFormDefinition setHeight(Integer height) {
		getUiConfiguration().setHeight(height);
		return this;
	}

	public OnExecuteFormDefinition setWidth(Integer width) {
		getUiConfiguration().setWidth(width);
		return this;
	}

}
