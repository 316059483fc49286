/*
 * Describes how a UI element is placed: optional x and y offsets, and whether it is shown as an
 * email along with the names of the target profiles. The offset setters return this for chaining,
 * and toAJAX serializes the whole object.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.utils.http.JSONUtils;

public class UIElementPosition {

	private List<String> emailTargetProfiles = new ArrayList<String>();
	private boolean showAsEmail = false;
	private Integer xOffset = null;
	private Integer yOffset = null;

	public List<String> getEmailTargetProfiles() {
		return emailTargetProfiles;
	}

	/**
	 * The given list is stored as is, and the varargs setShowAsEmail later appends to whichever
	 * list is held.
	 */
	public void setEmailTargetProfiles(List<String> emailTargetProfiles) {
		this.emailTargetProfiles = emailTargetProfiles;
	}

	public Integer getXOffset() {
		return xOffset;
	}

	public UIElementPosition setXOffset(Integer xOffset) {
		this.xOffset = xOffset;
		return this;
	}

	public Integer getYOffset() {
		return yOffset;
	}

	public UIElementPosition setYOffset(Integer yOffset) {
		this.yOffset = yOffset;
		return this;
	}

	public boolean isShowAsEmail() {
		return showAsEmail;
	}

	/**
	 * Each call appends names without checking for ones already present, so repeated calls can add
	 * duplicates; called with no profiles, it only sets the flag.
	 */
	public void setShowAsEmail(ProfileDefinition... profiles) {
		showAsEmail = true;
		for (ProfileDefinition profile : profiles) {
			emailTargetProfiles.add(profile.getProfileRecord().getName());
		}
	}

	public void setShowAsEmail() {
		showAsEmail = true;
	}

	public String toAJAX() {
		return JSONUtils.toJSON(this);
	}
}
