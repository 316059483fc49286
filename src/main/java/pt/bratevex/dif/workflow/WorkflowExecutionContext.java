/*
 * Carries who is running a workflow operation and in which language, optionally with the request
 * context. The constructors chain from context to session to the basic description-and-language
 * form, so an object built from a context takes its user and language from the session.
 * getSystemContext builds one with no user and a fixed system description.
 */
package pt.bratevex.dif.workflow;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowVirtualUser;
import pt.bratevex.utils.common.StringUtils;

public class WorkflowExecutionContext {

    private IDIFContext context;

    private String      language;

    private IDIFUser    user;

    private String      userDescription;

    public WorkflowExecutionContext(IDIFUser user, String language, String userDescription) {
        this(userDescription, language);
        this.user = user;
    }

    public WorkflowExecutionContext(String userDescription, String language) {
        this.userDescription = userDescription;
        this.language = language;
    }

    public WorkflowExecutionContext(IDIFSession session, String userDescription) {
        this(userDescription, session.getLanguage());
        this.user = session.getUser();
    }

    public WorkflowExecutionContext(IDIFContext context, String userDescription) {
        // Needs a non-null context with a session, since the language and the user are read from
        // that session.
        this(context.getSession(), userDescription);
        this.context = context;
    }

    public WorkflowExecutionContext(IDIFContext context) {
        this(context, null);
    }

    public static WorkflowExecutionContext getSystemContext() {
        return getSystemContext(DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
    }

    public static WorkflowExecutionContext getSystemContext(String language) {
        return new WorkflowExecutionContext("«System»", language);
    }

    public IDIFContext getContext() {
        return context;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Falls back from the explicit description to the user's name, or its ID through nvl, and with
     * no user and a blank description returns null from getUserID. A system context returns its
     * fixed description here.
     */
    public String getParsedUserDescription() {
        if (StringUtils.isNotBlank(userDescription)) {
            return userDescription;
        } else {
            if (user != null) {
                return StringUtils.nvl(user.getName(), user.getID());
            }
            return getUserID();
        }
    }

    public IDIFUser getUser() {
        return user;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public String getUserID() {
        return user == null ? null : user.getID();
    }

    public boolean isVirtualProfileUser() {
        return user != null && user instanceof WorkflowVirtualUser;
    }

    /**
     * False for any ordinary user; only a WorkflowVirtualUser is asked whether it stands for the
     * given profile.
     */
    public boolean isVirtualProfileUser(ProfileDefinition profile) {
        if (isVirtualProfileUser()) {
            WorkflowVirtualUser workflowVirtualUser = (WorkflowVirtualUser) user;
            return workflowVirtualUser.isProfile(profile);
        }

        return false;
    }

}
