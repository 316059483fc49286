/*
 * Holds the display settings of a dialog (open on page load, auto-size, iframe rendering, height
 * and width) and serializes them to JSON through toAJAX. Height and width stay null until set;
 * once activateDefaults has run, the getters report 600 and 800 for unset values, while the
 * setters still store exactly what they are given.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.utils.http.JSONUtils;

public class UIConfigurationDialog {

	private static final Integer DEFAULT_HEIGHT = 600;
	private static final Integer DEFAULT_WIDTH = 800;

	private boolean autoOpenOnPageLoad = false;
	private boolean autoSize = false;
	private Integer height = null;
	private Integer width = null;
	private boolean returnDefaultValuesIfNull = false;
	boolean renderAsIFrame = false;// when true, defines that this component must
									// be shown inside an iframe

	public void activateDefaults() {
		returnDefaultValuesIfNull = true;
	}

	public Integer getHeight() {
		// For example, after activateDefaults with height never set this returns 600, and after
		// setHeight(400) it returns 400; without activateDefaults an unset height returns null.
		return returnDefaultValuesIfNull && height == null ? DEFAULT_HEIGHT : height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return returnDefaultValuesIfNull && width == null ? DEFAULT_WIDTH : width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public boolean isAutoOpenOnPageLoad() {
		return autoOpenOnPageLoad;
	}

	public void setAutoOpenOnPageLoad(boolean autoOpenOnPageLoad) {
		this.autoOpenOnPageLoad = autoOpenOnPageLoad;
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	public boolean isRenderAsIFrame() {
		return renderAsIFrame;
	}

	public void setRenderAsIFrame(boolean renderAsIFrame) {
		this.renderAsIFrame = renderAsIFrame;
	}

	public String toAJAX() {
		return JSONUtils.toJSON(this);
	}
}
