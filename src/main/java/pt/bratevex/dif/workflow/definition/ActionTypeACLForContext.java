package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure to save informations of what was specified regarding the validation for actions that where invoked in a workflow context. For example
 * all users must perform the action.
 * 
 * 
 */
public class ActionTypeACLForContext {

	/**
	 * The action to be performed, specified by the developer.
	 */
	private ActionType			dominantActionType	= ActionType.LogActionOnly;

	/**
	 * The profiles to validate regarding the execution of the action.
	 */
	private List<ProfileDefinition> profilesToValidate	= new ArrayList<ProfileDefinition>();

	/**
	 * @param dominantActionType
	 * @param profilesToValidate
	 */
	public ActionTypeACLForContext(ActionType dominantActionType, List<ProfileDefinition> profilesToValidate) {

		// The given list is kept as is, not copied, so later additions change the caller's list. A
		// null list makes addProfileToValidate throw.
		this.dominantActionType = dominantActionType;
		this.profilesToValidate = profilesToValidate;
	}

	/**
	 * Keeps the default empty profile list.
	 */
	public ActionTypeACLForContext(ActionType dominantActionType) {

		this.dominantActionType = dominantActionType;
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public void addProfileToValidate(ProfileDefinition profile) {

		profilesToValidate.add(profile);
	}

	public ActionType getDominantActionType() {

		return dominantActionType;
	}

	public void setDominantActionType(ActionType dominantActionType) {

		this.dominantActionType = dominantActionType;
	}

	public List<ProfileDefinition> getProfilesToValidate() {

		return profilesToValidate;
	}

}
