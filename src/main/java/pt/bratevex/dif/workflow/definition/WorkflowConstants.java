/*
 * Holds shared string constants, one prefix and several key names, as public static finals so that
 * code referring to a key uses a single spelling.
 */
package pt.bratevex.dif.workflow.definition;

public class WorkflowConstants {

    public final static String FORM_BUSINESS_ID_PREFIX = "UID:";
    public final static String FORM_SUBMIT_WORKFLOW_STAGE_JUSTIFICATION = "_formsubmitworkflowstatejustification";
    /**
     * Same text as the justification key with "translation" appended, so the two keys stay paired.
     */
    public final static String FORM_SUBMIT_WORKFLOW_STAGE_JUSTIFICATION_TRANSLATION = "_formsubmitworkflowstatejustificationtranslation";
    public static final String GRANTED_WORKFLOW_INSTACES_IDS = "grantedWorkflowInstancesIDListInSession";
    public final static String WORKFLOW_BUSINESS_ID = "workflowBusinessIDParam";
    public static final String WORKFLOW_FORM_BUSINESS_ID = "__WorkflowFormBusinessId";
    public static final String WORKFLOW_INSTANCE_DEFAULT_CONTENT_STAGE = "WorkflowInstanceDefaultContentStage";
    public final static String WORKFLOW_INSTANCE_STAGE = "WorkflowInstanceStage";
    public final static String WORKFLOW_UID_PARAM = "workflowUIDParam";

}
