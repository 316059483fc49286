/*
 * Holds text field display options (rich text, height, max size), with setters that return this so
 * calls can be chained, and serializes them through toAJAX.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.utils.http.JSONUtils;

public class UIConfigurationTextField {

	boolean richText = false;
	private Integer height = null;
	private boolean maxSize = false;

	public void activateDefaults() {
		// Only richText is reset here; height and maxSize keep whatever values they already hold.
		richText = false;
	}

	public Integer getHeight() {
		return height;
	}

	public UIConfigurationTextField setHeight(Integer height) {
		this.height = height;
		return this;
	}

	public boolean isMaxSize() {
		return maxSize;
	}

	public UIConfigurationTextField setMaxSize(boolean maxSize) {
		this.maxSize = maxSize;
		return this;
	}

	public boolean isRichText() {
		return richText;
	}

	public UIConfigurationTextField setRichText(boolean richText) {
		this.richText = richText;
		return this;
	}

	public String toAJAX() {
		return JSONUtils.toJSON(this);
	}

}
