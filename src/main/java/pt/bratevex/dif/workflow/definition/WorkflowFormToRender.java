/*
 * Carries the view data for one form shown in a workflow page, filled by one of two constructor
 * paths. A stage form gets an id from its stage ID, a stage to include, and a query parameter
 * holding the encrypted workflow instance ID. A dynamic form gets an id and a numeric formID from
 * its form ID, which is first resolved through ComQuestUtils when it carries the business-ID
 * prefix. Both paths translate the tree path into the title and default a missing position to 0.
 * Setters let rendering code change activity, height, iframe mode and immediacy afterwards.
 */
package pt.bratevex.dif.workflow.definition;

import java.io.UnsupportedEncodingException;

import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.messages.MessageUtils;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.utils.common.CommonUtils;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Holds the data needed to render a workflow form.
 */
public class WorkflowFormToRender {

	/**
	 * Joined to the resolved form ID to make the element id, e.g. form ID "42" gives
	 * "formDynamicFrom42".
	 */
	public static final String FORM_DYNAMIC_FROM_PREFIX = "formDynamicFrom";
	public static final String FORM_FROM_STAGE_PREFIX = "formFromStage";

	/**
	 * Taken from the caller's last constructor argument; the three-argument stage constructor
	 * leaves it null.
	 */
	private String businessId;
	// businessId of the form (not the workflow)
	private String formBusinessID;
	/**
	 * Set only by the dynamic-form constructor; stays null for stage forms.
	 */
	private Long formID;

	private String id;
	/**
	 * Has no setter, so it only reflects which constructor built the object.
	 */
	private boolean isDynamicForm = false;

    private boolean isNowActive = false;

    private Long minHeight = null;
    
    private Long position;

    private boolean renderImmediate = true;
    private boolean renderInIframe = false;

    /**
     * Set only for stage forms; null for dynamic forms.
     */
    private String stageToInclude;

    private String stageToIncludeParameters;
    private String title;

    public WorkflowFormToRender(WorkflowStageFormDefinition stageForm,
            Long workflowInstanceId, IDIFContext context) throws UnsupportedEncodingException, CryptoException {
        this(stageForm, workflowInstanceId, context, null);
    }

    public WorkflowFormToRender(WorkflowStageFormDefinition stageForm,
            Long workflowInstanceId, IDIFContext context, String businessId) throws UnsupportedEncodingException, CryptoException {

        id = FORM_FROM_STAGE_PREFIX + stageForm.getFormRecord().getStageId();

        stageToInclude = stageForm.getFormRecord().getStageId();

        // workflowInstanceId must be non-null, since toString is called on it before encoding.
        stageToIncludeParameters = "workflowinstanceidhash="
                + DIFEncryptator.encode(workflowInstanceId.toString());

        title = MessageUtils.getTranslation(context, stageForm.getFormRecord()
                .getTreePath(), stageForm.getFormRecord()
                .getTreePathTranslation());

        isNowActive = false;
        isDynamicForm = false;

        // nvl turns a null record position into 0L, so getPosition never returns null right after
        // construction.
        position = CommonUtils.nvl(stageForm.getFormRecord().getPosition(),0L);
        
        this.businessId = businessId;
    }

	public WorkflowFormToRender(WorkflowDynamicFormDefinition dynamicForm,
			IDIFContext context, String formBusinessId)
					throws UnsupportedEncodingException, CryptoException, DataSetException {

		String formID = dynamicForm.getFormRecord().getFormId();

		// A prefixed ID is resolved to its numeric form ID; an unprefixed ID is used as given and
		// must already be numeric.
		if (formID.startsWith(WorkflowConstants.FORM_BUSINESS_ID_PREFIX)) {
			String formBusinessUID = formID.substring(WorkflowConstants.FORM_BUSINESS_ID_PREFIX.length());
			formID = ComQuestUtils.getFormIDFromBusinessUID(formBusinessUID, null)
					.toString();
		}

		String encodedFormID = DIFEncryptator.encode(formID);

		// Uses the resolved numeric ID, so the same form gets the same id whether it was given by
		// prefix or by number.
		id = FORM_DYNAMIC_FROM_PREFIX + formID;

		title = MessageUtils.getTranslation(context, dynamicForm
				.getFormRecord().getTreePath(), dynamicForm.getFormRecord()
				.getTreePathTranslation());

		// parseLong throws NumberFormatException if the resolved ID is not numeric.
		this.formID = Long.parseLong(formID);
		// Keeps the ID as stored on the record, prefix included, unlike formID, which holds the
		// resolved number.
		this.formBusinessID = dynamicForm.getFormRecord().getFormId();

		isNowActive = false;
		isDynamicForm = true;

        position = CommonUtils.nvl(dynamicForm.getFormRecord().getPosition(),0L);
        
		this.businessId = formBusinessId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getFormBusinessID() {
		return formBusinessID;
	}

	public Long getFormID() {
		return formID;
	}

	public void setFormID(Long formID) {
		this.formID = formID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getIsDynamicForm() {
		return isDynamicForm;
	}

	public boolean getIsNowActive() {
		return isNowActive;
	}

	/**
	 * Both constructors start with false; only this setter can mark the form active.
	 */
	public void setIsNowActive(boolean nowActive) {
		this.isNowActive = nowActive;
	}

	public Long getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(Long minHeight) {
		this.minHeight = minHeight;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public String getStageToInclude() {
		return stageToInclude;
	}

	public String getStageToIncludeParameters() {
		return stageToIncludeParameters;
	}

	public void setStageToIncludeParameters(String stageToIncludeParameters) {
		this.stageToIncludeParameters = stageToIncludeParameters;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
    /**
     * @return the renderImmediate
     */
    public boolean isRenderImmediate() {
        return renderImmediate;
    }
    /**
     * @param renderImmediate the renderImmediate to set
     */
    public void setRenderImmediate(boolean renderImmediate) {
        // Defaults to true when the object is constructed.
        this.renderImmediate = renderImmediate;
    }

    /**
     * @return the renderInIframe
     */
    public boolean isRenderInIframe() {
        return renderInIframe;
    }
    /**
     * @param renderInIframe the renderInIframe to set
     */
    public void setRenderInIframe(boolean renderInIframe) {
        // Defaults to false when the object is constructed.
        this.renderInIframe = renderInIframe;
    }

}
