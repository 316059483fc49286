package pt.bratevex.dif.workflow.definition;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFUserInSession;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.workflow.IWorkflow;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * A session user with no real account behind it. Its id and password are fixed, and its profiles
 * come from a hash carried in a URL.
 */
public class WorkflowVirtualUser extends DIFUserInSession {

    private static final String BUSINESS_PROFILE_INSTANCE_ID = "BUSINESS_PROFILE_INSTANCE_ID";

    private static final String BUSINESS_PROFILE_INSTANCE_NAME = "BUSINESS_PROFILE_INSTANCE_NAME";

    private static final String PROFILE_BUSINESS_ID = "PROFILE_BUSINESS_ID";

    private static final String PROFILE_WORKFLOW_BUSINESS_ID = "PROFILE_WORKFLOW_BUSINESS_ID";

    /**
     * Every virtual user shares this id and password. The name is replaced by the business profile
     * instance name when the hash has one.
     */
    public static String USER_ID = "VirtualID";

    public static String USER_NAME = "VirtualName";

    public static String USER_PASS = "VirtualPass";

    private static String SEPARATOR = "&-&";

    /** The business profile instance id. */
    private String businessProfileInstanceID;

    /** The workflow profile business ids. */
    private List<String> workflowProfiles = new ArrayList<String>();

    /**
     * Instantiates a new workflow virtual user.
     *
     * @param user the user
     * @param password the password
     */
    public WorkflowVirtualUser(IDIFUser user, String password) {

        super(user, password);
    }

    /**
     *
     * @param context
     * @param profileInstanceInfo
     * @return
     * @throws DataSetException
     * @throws WorkflowException
     */
    public static String getVirtualUserHashForURL(WorkflowExecutionContext context,
            WorkflowProfileInstanceInfo profileInstanceInfo) throws DataSetException, WorkflowException  {

        // Stays null if encoding throws, so callers may get null back.
        String result = null;
        try {

            Map<String, String> mapToEncode = new HashMap<String, String>();
            mapToEncode.put(BUSINESS_PROFILE_INSTANCE_ID, profileInstanceInfo.getBusinessProfileInstanceID());
            mapToEncode.put(BUSINESS_PROFILE_INSTANCE_NAME, profileInstanceInfo.getBusinessProfileInstanceName());
            // The two profile keys are written only when there is a profile definition. Without
            // them, getVirtualUserFromHash reads null and assigns no profiles.
            if (profileInstanceInfo != null && profileInstanceInfo.getProfileDefinition() != null) {
                mapToEncode.put(PROFILE_WORKFLOW_BUSINESS_ID, profileInstanceInfo.getProfileDefinition().getWorkflow().getWorkflowImplementation().getBusinessId());
                mapToEncode.put(PROFILE_BUSINESS_ID, profileInstanceInfo.getProfileDefinition().getProfileRecord().getProfileBusinessId());
            }

            result = DIFEncryptator.encode(mapToEncode);

        } catch (CryptoException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /** Builds a virtual user from the hash given in the URL. The profiles encoded in the hash are assigned to the
     * user, along with any other profiles that share the business ID and validate for the workflow instance. The
     * user is set in the current session.
     * @param hashFromURL
     * @param workflowInstanceId
     * @param context
     * @return
     */
    public static WorkflowVirtualUser getVirtualUserFromHash(String hashFromURL, String workflowInstanceId, IDIFContext context) {

        WorkflowVirtualUser workflowVirtualUser = null;
        try {

            // The keys read here must match the ones written in getVirtualUserHashForURL.
            Map<String, Object> mapToDecoded = DIFEncryptator.decodeMap(hashFromURL);

            String businessID = (String) mapToDecoded.get(BUSINESS_PROFILE_INSTANCE_ID);
            String businessName = (String) mapToDecoded.get(BUSINESS_PROFILE_INSTANCE_NAME);
            String profileWorkflowBusinessId = (String) mapToDecoded.get(PROFILE_WORKFLOW_BUSINESS_ID);
            String profilesBusinessId = (String) mapToDecoded.get(PROFILE_BUSINESS_ID);

            DIFUserImpl user = new DIFUserImpl();

            user.setID(USER_ID);
            user.setName(StringUtils.nvl(businessName, USER_NAME));
            user.setPassword(USER_PASS);
            // Every virtual user is in this group. Each profile's own group is added below.
            user.addTempGroup("workflowVirtualUsers");
            workflowVirtualUser = new WorkflowVirtualUser(user, USER_PASS);

            workflowVirtualUser.setBusinessProfileInstanceID(businessID);

            // With a blank instance id, the user gets no profiles and is never put in the session.
            if (StringUtils.isNotBlank(workflowInstanceId)) {
                WorkflowAPIInstance workflowInstance = WorkflowManager.getInstance().getWorkflowInstanceInContext(Long.valueOf(workflowInstanceId), context);
                if (workflowInstance != null) {
                    WorkflowDefinition workFlow = workflowInstance.getWorkflow();

                    // assign all existent profiles for this user to him
                    // also add his role to the user
                    if (StringUtils.isNotBlank(profilesBusinessId)) {
                        // The profile value is read as a comma-separated list, so one hash can
                        // carry several profiles.
                        for (String profileBusinessId : CollectionUtils.toListFromCommaSeparatedString(profilesBusinessId)) {
                            if (StringUtils.isNotBlank(profileWorkflowBusinessId) && StringUtils.isNotBlank(profileBusinessId)) {
                                try {
                                    // Groups come from the workflow named in the hash, while the
                                    // profiles below come from the instance's workflow.
                                    IWorkflow workflow = WorkflowManager.getInstance().getWorkflow(profileWorkflowBusinessId);
                                    if (workflow != null) {
                                        AbstractProfileDefinition profile = workflow.getProfileDefinitions().get(profileBusinessId);
                                        if (profile != null && StringUtils.isNotBlank(profile.getProfileRecord().getGroupId())) {
                                            user.addTempGroup(profile.getProfileRecord().getGroupId());
                                        }
                                    }
                                } catch (WorkflowException | DataSetException | ConfigurationException e) {
                                    // Lookup failures here leave the method unchecked and are not
                                    // caught by the outer handler.
                                    throw new RuntimeException(e);
                                }
                            }

                            // The profile is added even when the group lookup was skipped because
                            // an id was blank.
                            workflowVirtualUser.addProfileBusinessID(profileBusinessId);
                            // The same object is stored on every pass, so profiles added later can
                            // still be seen through the session.
                            context.getSession().setUser(workflowVirtualUser);
                            ProfileDefinition profile = workFlow.getProfileDefinitionByBusinessID(profileBusinessId);

                            // find if any of the profiles has any shares with other Profiles
                            // in this case add those to the userprofiles
                            if (profile instanceof IProfileDefinitionValidator) {
                                List<String> otherProfiles = ((IProfileDefinitionValidator) profile).getProfilesWithSharedBusinessID();
                                if (otherProfiles != null) {
                                    for (String otherProfileId : otherProfiles) {
                                        // Profiles the user already has are skipped. Each
                                        // remaining shared profile is checked against this
                                        // instance, using a new execution context.
                                        if (!workflowVirtualUser.getWorkflowProfiles().contains(otherProfileId)) {
                                            ProfileDefinition otherProfile = workFlow.getProfileDefinitionByBusinessID(otherProfileId);

                                            WorkflowExecutionContext workflowContext = new WorkflowExecutionContext(context);

                                            // A shared profile is added only when it is a
                                            // validator and it accepts this workflow instance.
                                            if (otherProfile instanceof IProfileDefinitionValidator && ((IProfileDefinitionValidator) otherProfile).validateProfile(workflowInstance, workflowContext)) {
                                                workflowVirtualUser.addProfileBusinessID(otherProfileId);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (UnsupportedEncodingException | CryptoException | DataSetException | ConfigurationException | WorkflowException | IdentityManagerException e) {
            // On these exceptions the method returns whatever was built so far, which may be null.
            e.printStackTrace();
        }

        return workflowVirtualUser;

    }

    /**
     * Adds a profile business id to the list of profiles associated with the user.
     *
     * @param profileID
     * @return
     */
    public WorkflowVirtualUser addProfileBusinessID(String profileID) {

        // Duplicates are not checked, so the same id can appear more than once. isProfile is not
        // affected by repeats.
        workflowProfiles.add(profileID);
        return this;
    }

    /**
     * Gets the business profile instance id.
     *
     * @return the business profile instance id
     */
    public String getBusinessProfileInstanceID() {

        return businessProfileInstanceID;
    }

    /**
     * Sets the business profile instance id.
     *
     * @param businessProfileInstanceID the new business profile instance id
     */
    public void setBusinessProfileInstanceID(String businessProfileInstanceID) {

        this.businessProfileInstanceID = businessProfileInstanceID;
    }

    /**
     * Gets the workflow profiles.
     *
     * @return the workflow profiles
     */
    public List<String> getWorkflowProfiles() {

        // This returns the live list, so changes made by a caller affect isProfile.
        return workflowProfiles;
    }

    /**
     * Checks if the user has the profile. It will check using the business ID of the profile.
     *
     * @param profile the profile
     * @return true, if the user has the profile
     */
    public boolean isProfile(ProfileDefinition profile) {

        // Profiles are matched only by business id, not by workflow.
        return workflowProfiles.contains(profile.getProfileRecord().getProfileBusinessId());
    }
}
