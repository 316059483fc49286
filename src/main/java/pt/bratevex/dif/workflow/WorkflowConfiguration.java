/*
 * Holds the workflow settings read from the "dif2" configuration, section "Workflow", and turns
 * the auto-activation code into two yes/no decisions. getInstance loads one shared object lazily
 * through the IConfigurations implementation from the IoC registry. The getters carry defaults and
 * a list of allowed values. The inner NewWorkflowBusinessVersionBehaviour reads the code back
 * through getInstance to decide whether a new business version is activated and whether open
 * instances move to it.
 */
package pt.bratevex.dif.workflow;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID(value = "dif2")
@ConfigSectionID(value = "Workflow")
public class WorkflowConfiguration {

    /**
     * The four codes that turn auto-activation on; the value list on the getter below gives each
     * code's meaning, and AUTO_ACTIVATE_NO is the only other listed value.
     */
    public static final String AUTO_ACTIVATE_ALWAYS_NEW_AND_OPEN = "A_FNPIO";
    public static final String AUTO_ACTIVATE_ALWAYS_ONLY_NEW = "A_FNIO";
    public static final String AUTO_ACTIVATE_IF_NOT_CUSTOM_NEW_AND_OPEN = "YINC_FNPIO";
    public static final String AUTO_ACTIVATE_IF_NOT_CUSTOM_ONLY_NEW = "YINC_FNIO";
    private static final String AUTO_ACTIVATE_NO = "NO";

    /**
     * Shared, lazily loaded copy that stays null until a read succeeds.
     */
    private static WorkflowConfiguration instance = null;

    @ConfigIgnore
    public static WorkflowConfiguration getInstance() {
        // A failed read is swallowed and leaves instance null, so callers get null and the next
        // call tries the read again.
        if (instance == null) {
            try {
                instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(WorkflowConfiguration.class);
            } catch (Exception e) {
                instance = null;
            }
        }

        return instance;
    }

    private Boolean                              allowChangesToWorkflowWithInstances;

    private String                               autoActivateNewWorkflowBusinessVersions;

    private NewWorkflowBusinessVersionBehaviour  newWorkflowBusinessVersionBehaviour;

    private Boolean                              sendMailsWithDefaultLanguage;

    /**
     * Created in the constructor, so getNewWorkflowBusinessVersionBehaviour does not return null.
     */
    public WorkflowConfiguration() {
        this.newWorkflowBusinessVersionBehaviour = new NewWorkflowBusinessVersionBehaviour();
    }

    @ConfigDefault(value = "false")
    public Boolean getAllowChangesToWorkflowWithInstances() {
        return allowChangesToWorkflowWithInstances;
    }

    public void setAllowChangesToWorkflowWithInstances(Boolean allowChangesToWorkflowWithInstances) {
        this.allowChangesToWorkflowWithInstances = allowChangesToWorkflowWithInstances;
    }

    /**
     * The default activates automatically only when the current version is not custom, and moves
     * open instances too. Any value outside the four codes, including AUTO_ACTIVATE_NO or null,
     * makes both behaviour checks return false.
     */
    @ConfigDefault(value = AUTO_ACTIVATE_IF_NOT_CUSTOM_NEW_AND_OPEN)
    @ConfigLOVValues(value = AUTO_ACTIVATE_NO
            + "=Never, will create a new version but keep it disabled;" 
            + AUTO_ACTIVATE_ALWAYS_ONLY_NEW + "=Always, but keeps all existing workflow instances in the old version (only for new ones);"
            + AUTO_ACTIVATE_ALWAYS_NEW_AND_OPEN
            + "=Always, and applies the new version to all currently open instances of the workflow (only closed instances will be kept on the previous version);"
            + AUTO_ACTIVATE_IF_NOT_CUSTOM_ONLY_NEW + "=Only if current version is not custom, but keeps all existing workflow instances in the old version (only for new ones);" 
            + AUTO_ACTIVATE_IF_NOT_CUSTOM_NEW_AND_OPEN
            + "=Only if current version is not custom, and applies the new version to all currently open instances of the workflow (only closed instances will be kept on the previous version)")
    public String getAutoActivateNewWorkflowBusinessVersions() {
        return autoActivateNewWorkflowBusinessVersions;
    }

    public void setAutoActivateNewWorkflowBusinessVersions(String autoActivateNewWorkflowBusinessVersions) {
        this.autoActivateNewWorkflowBusinessVersions = autoActivateNewWorkflowBusinessVersions;
    }

    @ConfigIgnore
    public NewWorkflowBusinessVersionBehaviour getNewWorkflowBusinessVersionBehaviour() {
        return newWorkflowBusinessVersionBehaviour;
    }

    @ConfigDefault(value = "true")
    public Boolean getSendMailsWithDefaultLanguage() {
        return sendMailsWithDefaultLanguage;
    }

    public void setSendMailsWithDefaultLanguage(Boolean sendMailsWithDefaultLanguage) {
        this.sendMailsWithDefaultLanguage = sendMailsWithDefaultLanguage;
    }

    public class NewWorkflowBusinessVersionBehaviour {

        /**
         * Activates for either ALWAYS code whatever the customization, and for either
         * IF_NOT_CUSTOM code only when the current version is not customized. For example,
         * IF_NOT_CUSTOM_ONLY_NEW with customizedWorkflowInCurrentVersion true gives false || (true
         * && false) = false. Calling equals on the constants keeps a null setting from throwing.
         */
        public boolean shouldAutoActivate(boolean customizedWorkflowInCurrentVersion) throws DataSetException {
            String value = WorkflowConfiguration.getInstance().getAutoActivateNewWorkflowBusinessVersions();

            boolean always = AUTO_ACTIVATE_ALWAYS_ONLY_NEW.equals(value) || AUTO_ACTIVATE_ALWAYS_NEW_AND_OPEN.equals(value);
            boolean ifNotCustom = AUTO_ACTIVATE_IF_NOT_CUSTOM_ONLY_NEW.equals(value) || AUTO_ACTIVATE_IF_NOT_CUSTOM_NEW_AND_OPEN.equals(value);

            return always || (ifNotCustom && !customizedWorkflowInCurrentVersion);
        }

        /**
         * Does not look at customization, so it can be true while shouldAutoActivate is false. For
         * example, IF_NOT_CUSTOM_NEW_AND_OPEN on a customized version gives true here and false
         * there.
         */
        public boolean shouldMigrateOpenInstances() {
            return AUTO_ACTIVATE_ALWAYS_NEW_AND_OPEN.equals(WorkflowConfiguration.getInstance().getAutoActivateNewWorkflowBusinessVersions())
                    || AUTO_ACTIVATE_IF_NOT_CUSTOM_NEW_AND_OPEN.equals(WorkflowConfiguration.getInstance().getAutoActivateNewWorkflowBusinessVersions());
        }
    }

}
