/*
 * Holds, for one ProfileDefinition, a business profile instance of type T with its ID, name, email
 * and a flag for whether it has a user, each read and written through plain getters and setters.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.utils.common.IBeanAttributes;

public class WorkflowProfileInstanceInfo<T extends IBeanAttributes> {

	private T 			  businessProfileInstance;
	private String		  businessProfileInstanceID;
	private String 		  businessProfileInstanceName;
	private ProfileDefinition profileDefinition;
	private String 			 email;
	private boolean			hasUser;

	/**
	 * Only the profile definition is set here; the instance, ID, name and email stay null and
	 * hasUser stays false until their setters are called.
	 */
	public WorkflowProfileInstanceInfo(ProfileDefinition profileDefinition) {
		this.profileDefinition = profileDefinition;
	}

	public T getBusinessProfileInstance() {
		return businessProfileInstance;
	}
	
	/**
	 * The ID and name are not taken from the instance passed here, so they must be set through
	 * their own setters.
	 */
	public void setBusinessProfileInstance(T bpInstance) {
		this.businessProfileInstance = bpInstance;
	}

	public String getBusinessProfileInstanceID() {
		return businessProfileInstanceID;
	}

	public void setBusinessProfileInstanceID(String businessProfileInstanceID) {
		this.businessProfileInstanceID = businessProfileInstanceID;
	}

	public String getBusinessProfileInstanceName() {
		return businessProfileInstanceName;
	}
	
	public void setBusinessProfileInstanceName(String name) {
		this.businessProfileInstanceName = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public ProfileDefinition getProfileDefinition() {
		return profileDefinition;
	}
	
	/**
	 * This replaces the definition given to the constructor.
	 */
	public void setProfileDefinition(ProfileDefinition profileDefinition) {
		this.profileDefinition  = profileDefinition;
	}

	public boolean isHasUser() {
		return hasUser;
	}
	
	public void setHasUser(boolean hasUser) {
		this.hasUser = hasUser;
	}

}
