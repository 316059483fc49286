/*
 * Describes the form opened when a stage action executes: its action, title, dialog configuration
 * and iframe rendering.
 */
package pt.bratevex.dif.workflow.definition;

public interface IOnExecuteStageActionForm {

	public String getActionID();

	public String getActionKeyword();

	public boolean getIsDynamicForm();

	public String getTitle();

	public UIConfigurationDialog getUiConfiguration();

	public boolean isRenderAsIFrame();

}
