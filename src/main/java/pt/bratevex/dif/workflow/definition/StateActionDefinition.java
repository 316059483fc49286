package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionList;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionStageAcl;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionAcl;
import pt.bratevex.dif.dem.objects.messages.MessageUtils;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.http.JSONUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.actions.ActionContextParameters;
import pt.bratevex.dif.workflow.actions.IStateActionCommentQuestionHandler;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeState;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeStateAndExecuteStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionClearExecutedStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionClearStateActionExecutionLog;
import pt.bratevex.dif.workflow.actions.WorkflowActionExecuteRule;
import pt.bratevex.dif.workflow.actions.WorkflowActionExecuteRuleForEachProfileInstance;
import pt.bratevex.dif.workflow.actions.WorkflowActionFillBusinessFieldWithJustification;
import pt.bratevex.dif.workflow.actions.WorkflowActionFillBusinessFieldWithValue;
import pt.bratevex.dif.workflow.actions.WorkflowActionGenerateReport;
import pt.bratevex.dif.workflow.actions.WorkflowActionLinkStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionPreventFlow;
import pt.bratevex.dif.workflow.actions.WorkflowActionResult;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.actions.WorkflowActionTriggerFlow;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.CommonUtils;
import pt.bratevex.utils.common.EscapeUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBinding;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * A state action can correspond to different types of actions, like a user action (UI defined button),
 * an automatic executed action (executed after a given amount of time), or a subprocess definition
 * (this will define flow for this action to notice).
 * To define each action type different methods are provided through this class
 */
public class StateActionDefinition implements IWorkflowActionContainer {

    private List<StateActionACLDefinition> aclEntries;
    
    private ActionListDefinition actionListDefinition;
    
    private WorkflowStateAction stateActionRecord;
    
    /**
     * Initialized here so that instances made through the protected constructor and initialize()
     * still have a list to add stage ACLs to.
     */
    private List<StateActionStageACLDefinition> stateActionStageACLs = new ArrayList<StateActionStageACLDefinition>();
    
    private StateDefinition stateDefinition;
    
    private UIElementPosition uiConfiguration;
    
    /**
     * Leaves every field except stateActionStageACLs unset. initialize() is meant to fill them in.
     */
    protected StateActionDefinition() {
        // Empty constructor
    }
    
    /**
     * Creates a new state action definition
     * @param stateDefinition the parent state
     * @param keyword the action keyword
     * @param name the action name
     * @param iconImagePath the icon image path
     * @param businessRuleConditionID the condition rule identifier
     * @param showIfConditionFails if the action is shown when the condition fails
     * @param mustComment if the action requires a comment
     * @param autoExecute if the action is executed automatically
     */
    public StateActionDefinition(StateDefinition stateDefinition, String keyword, String name, String iconImagePath, String businessRuleConditionID, boolean showIfConditionFails, boolean mustComment, boolean autoExecute) {
        
        this.stateDefinition = stateDefinition;
        this.stateActionRecord = new WorkflowStateAction();
        this.stateActionRecord.setKeyword(keyword);
        this.stateActionRecord.setName(name);
        this.stateActionRecord.setIconImagePath(iconImagePath);
        this.stateActionRecord.setBusinessRuleConditionId(businessRuleConditionID);
        this.stateActionRecord.setShowIfConditionFails(showIfConditionFails);
        this.stateActionRecord.setMustComment(mustComment);
        // autoExecute only picks between the AUTO_EXECUTE and USER_ACTION type codes. Other types,
        // such as sub-process, are not set through this constructor.
        this.stateActionRecord.setActionType(autoExecute ? WorkflowActionTypes.AUTO_EXECUTE.toDBRepresentation() : WorkflowActionTypes.USER_ACTION.toDBRepresentation());
        // New actions start with clear-log-on-return off and automatic message generation on.
        // clearActionExecutionLogOnReturnToAction and skipMessageGeneration change these.
        this.stateActionRecord.setClearLogOnReturn(false);
        // Whether messages are private by default is inherited from the workflow setting.
        // generatePrivateMessage and generatePublicMessage override it for each action.
        this.stateActionRecord.setIsGeneratePrivateMessage(stateDefinition.getWorkflow().isDefaultStateActionPrivateMessage());
        this.stateActionRecord.setAutoMessageGeneration(true);
        this.aclEntries = new ArrayList<StateActionACLDefinition>();
        // A new action gets its own empty action list, labelled with the action name.
        this.actionListDefinition = new ActionListDefinition(stateDefinition.getWorkflow(), "State \"" + name + "\" action list");
        // A freshly built record has not had setUiConfig called here. The diagram position is then
        // created on demand by position().
        this.uiConfiguration = StringUtils.isBlank(this.stateActionRecord.getUiConfig()) ? null : JSONUtils.fromJSON(this.stateActionRecord.getUiConfig(), UIElementPosition.class);
    
    }
    
    /**
     * 
     * @param stateDefinition
     * @param stateActionRecord
     */
    public StateActionDefinition( StateDefinition stateDefinition, WorkflowStateAction stateActionRecord ) {
        
        this.stateDefinition    = stateDefinition;
        this.stateActionRecord  = stateActionRecord;
        
        // force the loading of the subprocess
        if (this.stateActionRecord.getWorkflowSubProcess() != null) {
        	this.stateActionRecord.getWorkflowSubProcess().getName();
        }
        
        this.aclEntries       = new ArrayList<StateActionACLDefinition>();
        // Every persisted action ACL is wrapped in a definition that points back to this action.
        Iterator<WorkflowStateActionAcl> aclEntriesIterator = stateActionRecord.getWorkflowStateActionAcls().iterator();
        while (aclEntriesIterator.hasNext()) {
            
            WorkflowStateActionAcl nextACL = aclEntriesIterator.next();
            this.aclEntries.add(new StateActionACLDefinition(this, nextACL));
            
        }
        
        this.stateActionStageACLs = new ArrayList<StateActionStageACLDefinition>();
        // Stage ACLs are rebuilt from the record the same way. This replaces the empty list given
        // by the field initializer.
        Iterator<WorkflowActionStageAcl> aclStageEntriesIterator = stateActionRecord.getWorkflowActionStageAcls().iterator();
        while (aclStageEntriesIterator.hasNext()) {
            
        	WorkflowActionStageAcl nextACL = aclStageEntriesIterator.next();
            this.stateActionStageACLs.add(new StateActionStageACLDefinition(this, nextACL));
            
        }
        
        // The action list is loaded, lazily if needed, from the record's association and wrapped
        // in a definition bound to the same workflow.
        this.actionListDefinition = new ActionListDefinition(stateDefinition.getWorkflow(), HibernateUtil.getOrLazyLoad(stateActionRecord.getWorkflowActionList(), WorkflowActionList.class));
        this.uiConfiguration      = StringUtils.isBlank(this.stateActionRecord.getUiConfig()) ? null : JSONUtils.fromJSON(this.stateActionRecord.getUiConfig(), UIElementPosition.class);        
        
    }
    
    public static boolean isExecuteOnError(WorkflowStateAction stateAction){
        return WorkflowActionTypes.ON_ERROR.equals(stateAction);
    }
    
    public static boolean isTriggered(WorkflowStateAction stateAction){
        return stateAction.getTriggerType() != null;
    }
    
    
    /**
     * Define an action for the state action.
     * 
     * @param name the action name
     * @param iconImagePath the action icon image path
     * @return the created action
     * 
     * @throws WorkflowInvalidException in case of invalid definition
     */
    @Override
    @Deprecated
    public StateActionDefinition addAction(String name, String iconImagePath, String businessRuleConditionID, boolean showIfConditionFails, boolean mustComment) throws WorkflowInvalidException {
        
        // The new action belongs to the parent state. Linking its record to this action's record
        // is what makes it a child of this action, and getActionsForAction relies on that link.
        StateActionDefinition newAction = getStateDefinition().addAction(name, iconImagePath, businessRuleConditionID, showIfConditionFails, mustComment);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
    }
    
    @Override
	public StateActionDefinition addAction(String keyword, String name, String iconImagePath,
			String businessRuleConditionID, boolean showIfConditionFails, boolean mustComment)
			throws WorkflowInvalidException {
    	StateActionDefinition newAction = getStateDefinition().addAction(keyword, name, iconImagePath, businessRuleConditionID, showIfConditionFails, mustComment);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
	}

	/**
     * Define a new 'user' action for this state, simplified version without actions tooltips and business rule conditions.
     * 
     * @param name the action name.
     * @return the created action
     * 
     * @throws WorkflowInvalidException in case of invalid definition
     */
    @Override
    @Deprecated
    public StateActionDefinition addAction(String name, boolean mustComment) throws WorkflowInvalidException {
        
        StateActionDefinition newAction = getStateDefinition().addAction(name, mustComment);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
    }
    
    @Override
	public StateActionDefinition addAction(String keyword, String name, boolean mustComment)
			throws WorkflowInvalidException {
    	StateActionDefinition newAction = getStateDefinition().addAction(keyword, name, mustComment);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
	}

	/**
     * Define a action to this workflow state action 
     * 
     * @param stateAction the action definition
     * @return the action definition
     * 
     * @throws WorkflowInvalidException in case of invalid definition
     */
    @Override
    public StateActionDefinition addAction(StateActionDefinition stateAction) throws WorkflowInvalidException {
        
        // The given definition is registered with the parent state, and the definition returned by
        // the state is the one linked as a child.
        StateActionDefinition newAction = getStateDefinition().addAction(stateAction);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
    }
    
    /**
     * Define a new action for the state action that will be executed automatically without user intervention. 
     * @param name the action name
     * @param businessRuleConditionID the condition rule identifier
     * @return the auto-execute state action definition
     */
    @Override
    @Deprecated
    public StateActionDefinition addAutoAction(String name, String businessRuleConditionID) throws WorkflowInvalidException {
        
        // An auto action is registered on the state like any other action, and only the record
        // link ties it to this action.
        StateActionDefinition newAction = getStateDefinition().addAutoAction(name, businessRuleConditionID);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
        
    }
    
    @Override
	public StateActionDefinition addAutoAction(String keyword, String name, String businessRuleConditionID)
			throws WorkflowInvalidException {
    	StateActionDefinition newAction = getStateDefinition().addAutoAction(keyword, name, businessRuleConditionID);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
	}

    /**
     * Bind to this action an execution condition rule identifier, evaluated by
     * {@link #isValidExecutionConditionRule(WorkflowAPIInstance, WorkflowExecutionContext)}.
     * 
     * @param executionRuleConditionId the execution condition rule identifier
     */
    public void addConditionalExecutionRule(String executionRuleConditionId){
        
        this.stateActionRecord.setExecutionRuleConditionId(executionRuleConditionId);
        
    }
    
    /**
     * Add an action item to this action.
     * 
     * @param actionType the action type / workflow service identification
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * @param executionOrder the execution order (if null it is placed after the last item)
     * @param failActionListOnError if set to true fails the action list on the action if any error occurs  
     * 
     * @return this
     */
    public StateActionDefinition addItem(String actionType, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, Long executionOrder, boolean failActionListOnError) {
        
        // A null order means "append": the item goes one after the current highest order, so items
        // defined later run later.
        if( executionOrder == null )
            executionOrder = getLastExecutionOrderValue() + 1;
        
        actionListDefinition.addItem(actionType, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, executionOrder, failActionListOnError);
        return this;
        
    }
    
    /**
     * Add an action item to this action.
     * 
     * @param actionType the action type / workflow service identification
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * @param failActionListOnError if set to true fails the action list on the action if any error occurs
     * 
     * @return this
     */
    public StateActionDefinition addItem(String actionType, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, boolean failActionListOnError) {
        
        addItem( actionType, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, null, failActionListOnError);
        return this;
        
    }
    
    /**
     * Add an action item to this action.
     * 
     * @param actionType the action type / workflow service identification
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * 
     * @return this
     */
    public StateActionDefinition addItem(String actionType, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState) {
        
        addItem( actionType, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, true);
        return this;
        
    }
    
  
    /**
     * Add an action item to this action.
     * 
     * @param actionClass the action class to execute
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * @param executionOrder the execution order (if null it is placed after the last item)
     * 
     * @return the action list item that is related with the action item
     */
    public ActionListItemDefinition addItem(Class<? extends IWorkflowAction> actionClass, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, Long executionOrder, boolean failActionListOnError) {
        
        if( executionOrder == null )
            executionOrder = getLastExecutionOrderValue() + 1;
        
        return actionListDefinition.addItem(actionClass, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, executionOrder, failActionListOnError);
        
    }
    
    /**
     * Add an action item to this action.
     * 
     * @param actionClass the action class to execute
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * 
     * @return the action list item that is related with the action item
     */
    public ActionListItemDefinition addItem(Class<? extends IWorkflowAction> actionClass, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState) {
        
        // This overload passes a null execution order on to the action list unchanged. Unlike the
        // overloads that compute last + 1, ordering is left to ActionListDefinition.
        return actionListDefinition.addItem(actionClass, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, null, true);
        
    }
    
    /**
     * Add an action item to this action.
     * 
     * @param actionClass the action class to execute
     * @param actionItemBusinessId the action business identification / Do not define if executing a service
     * @param businessFlowActionId the business action ID to reference (only required for executing actions that require a business action ID)
     * @param businessRuleExecutionId only required for action execution conditional rules
     * @param newState the new state arriving from the triggered action (that can be a workflow service)
     * @param failActionListOnError if set to true fails the action list on the action if any error occurs
     * 
     * @return the action list item that is related with the action item
     */
    public ActionListItemDefinition addItem(Class<? extends IWorkflowAction> actionClass, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, boolean failActionListOnError) {
        
        // Always appended after the current last item. There is no way to choose the order with
        // this overload.
        return actionListDefinition.addItem(actionClass, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, getLastExecutionOrderValue() + 1, failActionListOnError);
        
    }
    
    public ActionListItemDefinition addItem( ActionListItemDefinition actionListItem ) {
        
        actionListDefinition.addItem(actionListItem);
        return actionListItem;
        
    }
    
    /**
     * Add item to reset all executed actions defined in the element
     * 
     * @return the new action item definition
     */
    public ActionListItemDefinition addItemClearStateAction(){
        
        return addItem(WorkflowActionClearExecutedStateAction.class, null, null, null, null, null, null, true);
        
    }
    
    /**
     * Add a new action to clear the action logs of the defined action attributes.
     * If before returning to the current workflow state an action is executed the execution state for the provided
     * action is required to be cleared since its auto-redirect system feature is enabled. This action will execute
     * this clean operation allowing the user who executes the action to execute it without processing any auto-forward
     * options.
     *  
     * @param stateActionToClear the state action to reset/clear its execution logs
     * @param rollbackActionOnError set to true to rollback action if this operation fails 
     * 
     * @return the action item definition added to execute this action 
     */
    public ActionListItemDefinition addItemClearStateActionExecutionLog(StateActionDefinition stateActionToClear, boolean rollbackActionOnError){
        
        // The item finds the target by its state keyword and by the target action's keyword.
        return addItem(WorkflowActionClearStateActionExecutionLog.class, null, null, null, null, null, null, rollbackActionOnError)
                .addParameter("stateKeyword", stateActionToClear.getStateDefinition().getStateRecord().getKeyword())
                .addParameter("actionID",  stateActionToClear.getStateActionRecord().getKeyword());
        
    }
    
    /**
     * Add a new action to clear the action logs of the defined action attributes.
     * If before returning to the current workflow state an action is executed the execution state for the provided
     * action is required to be cleared since its auto-redirect system feature is enabled. This action will execute
     * this clean operation allowing the user who executes the action to execute it without processing any auto-forward
     * options.
     * 
     * @param stateActionToClear the state action to clear/reset its execution logs 
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemClearStateActionExecutionLog( StateActionDefinition stateActionToClear ){
        
        // With this overload, a failure of the clear step also fails the action list.
        return addItemClearStateActionExecutionLog(stateActionToClear, true);
        
    }
    
    /**
     * Add a new action to execute a defined workflow flow.
     * 
     * @param businessFlowID
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemExecuteFlow(String businessFlowID){
        
        ActionListItemDefinition action = addItem(WorkflowActionTriggerFlow.class, null, businessFlowID, null, null, null, null, true);
        
        return action;
        
    }
    
    /**
     * Add a new action to execute a rule identifier.
     * 
     * @param businessRuleID
     * @see ActionListItemDefinition#addParameter(String, String)
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemExecuteRule(String businessRuleID){
    	
    	return addItemExecuteRule(businessRuleID, false);
    	
    }
    
    /**
     * Add a new action to execute a rule identifier.
     * 
     * @param businessRuleID
     * @param executeForEachProfile whether to execute the rule for each profile instance in the process context
     * @see ActionListItemDefinition#addParameter(String, String)
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemExecuteRule(String businessRuleID, boolean executeForEachProfile){
        
        // The per-profile flag only selects which action class runs the rule. The rule id is
        // passed as the business rule id in both cases.
        ActionListItemDefinition action = addItem(executeForEachProfile ? WorkflowActionExecuteRuleForEachProfileInstance.class : WorkflowActionExecuteRule.class, null, null, businessRuleID, null, null, null, true);
        
        return action;
        
    }
    
    
    /**
     * Add a new action to fill a business field with a value.
     * 
     * @param fieldName
     * @param value
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemFillBusinessField(String fieldName, String value) {
 
    	// Filling a field does not fail the action list on error. Blank field names or values are
    	// left out, not stored as empty parameters.
    	ActionListItemDefinition action = addItem(WorkflowActionFillBusinessFieldWithValue.class, null, null, null, null, null, null, false);
    	
    	if (StringUtils.isNotBlank(fieldName)) {
    		action.addParameter(WorkflowActionFillBusinessFieldWithValue.FIELD_NAME, fieldName);
    	}
    	
    	if (StringUtils.isNotBlank(value)) {
    		action.addParameter(WorkflowActionFillBusinessFieldWithValue.VALUE, value);
    	}
    	
    	return action;
        
    }
    
    /**
     * Add a new action to fill a business field with the action justification.
     * 
     * @param fieldName
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemFillBusinessFieldWithJustification(String fieldName) {
 
    	ActionListItemDefinition action = addItem(WorkflowActionFillBusinessFieldWithJustification.class, null, null, null, null, null, null, false);
    	
    	if (StringUtils.isNotBlank(fieldName)) {
    		action.addParameter(WorkflowActionFillBusinessFieldWithJustification.FIELD_NAME, fieldName);
    	}
    	return action;
        
    }
    
    /**
     * Add a new action to generate a report from a template.
     * 
     * @param reportTemplatePath
     * @see ActionListItemDefinition#addParameter(String, String)
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemGenerateReport(String reportTemplatePath){
        
        ActionListItemDefinition action = addItem(WorkflowActionGenerateReport.class, null, null, null, null, null, null, true);
        
        // The template path is stored even when null or blank, unlike the email and field
        // parameters.
        action.addParameter("reportTemplatePath", reportTemplatePath);
        
        return action;
        
    }
    
    /**
     * Add a new state action item to set the provided state
     * 
     * @param newState the state to set in this element
     * @param executionOrder the action order in the defined list
     * @param failActionListOnError if this action fails it fails all the action list
     * @return the action item definition added to set this new state
     */
    public ActionListItemDefinition addItemNewState(StateDefinition newState,  Long executionOrder , boolean failActionListOnError ){
        
        if( executionOrder == null )
            executionOrder = getLastExecutionOrderValue() + 1;
        
        return addItem(WorkflowActionChangeState.class, null, null, null, null, newState, executionOrder, failActionListOnError);
        
    }
    
    /**
     * Add a new state action item to set the provided state
     * 
     * @param newState the state to set in this element
     * @param failActionListOnError if this action fails it fails all the action list
     * @return the action item definition added to set this new state
     */
    public ActionListItemDefinition addItemNewState(StateDefinition newState, boolean failActionListOnError){
        
        return addItemNewState( newState, null , failActionListOnError );
        
    }
    
    /**
     * Add a new state action item to set the provided state
     * 
     * @param newState the state to set in this element
     * @return the action item definition added to set this new state
     */
    public ActionListItemDefinition addItemNewState(StateDefinition newState){
        
        // A state change fails the whole list on error. When the action requires a comment, the
        // comment is also attached to the item under "messageDetails".
        ActionListItemDefinition item = addItemNewState(newState, true);
        
        if( getStateActionRecord().isMustComment() ) {
            item.addActionComment("messageDetails");
        }
        
        return item;
        
    }
    
    /**
     * Add a new state action item to set the state of the provided action and execute it
     * 
     * @param actionToExecute the action to execute in its state
     * @return the action item definition added to set this new state
     */
    public ActionListItemDefinition addItemNewStateAndExecuteAction( StateActionDefinition actionToExecute ){
        
        long executionOrder = getLastExecutionOrderValue() + 1;
        
        ActionListItemDefinition item = addItem(WorkflowActionChangeStateAndExecuteStateAction.class, null, null, null, null, null, executionOrder, true );
        // The target is found through its state keyword and its action keyword, not through object
        // references.
        item.addParameter(WorkflowActionChangeStateAndExecuteStateAction.NEW_STATE, actionToExecute.getStateDefinition().getStateRecord().getKeyword());
        item.addParameter(WorkflowActionChangeStateAndExecuteStateAction.STATE_ACTION, actionToExecute.getStateActionRecord().getKeyword());
        
        if( getStateActionRecord().isMustComment() ) {
            item.addActionComment("messageDetails");
        }
        
        return item;
        
    }
    
    /**
     * Prevents the action item flow.
     * If an action executes this action item no further action items are executed even if they are defined after this action item.
     */
    public void addItemPreventFlow(){
        
    	// This item stops the remaining items, so its position decides what still runs. Items
    	// added after it in order never execute.
    	addItem(WorkflowActionPreventFlow.class, null, null, null, null, null, null, true);
        
    }
    
    /**
     * Add a new action to send an email.
     * 
     * @param subjectExpression (not defined means that the field will use the default one)
     * @param bodyExpression (not defined means that the field will use the default one)
     * 
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemSendEmail(String subjectExpression, String bodyExpression){
        
        return addItemSendEmail(subjectExpression, bodyExpression, null);
        
    }
    
    /**
     * Add a new action to send an email.
     * 
     * @param subjectExpression (not defined means that the field will use the default one)
     * @param bodyExpression (not defined means that the field will use the default one)
     * @param to the email addresses (not defined means that the field will use the default one)
     * 
     * @return the action item definition added to execute this action
     */
    public ActionListItemDefinition addItemSendEmail(String subjectExpression, String bodyExpression, String to){
        
        // Sending email does not fail the action list on error. Blank subject, body or recipients
        // are left out, so the action's defaults apply.
        ActionListItemDefinition action = addItem(WorkflowActionSendEmail.class, null, null, null, null, null, null, false);
        
        if (StringUtils.isNotBlank(subjectExpression)) {
            action.addParameter(WorkflowActionSendEmail.SUBJECT, subjectExpression);
        }
        
        if (StringUtils.isNotBlank(bodyExpression)) {
            action.addParameter(WorkflowActionSendEmail.BODY, bodyExpression);
        }
        
        if (StringUtils.isNotBlank(to)) {
            action.addParameter(WorkflowActionSendEmail.TO, to);
        }
        
        return action;
        
    }
    
    /**
     * Execute a sub-process action
     * 
     * @param keyword the sub-process keyword
     * @param name the action display name
     * 
     * @return the definition of the sub-process
     * 
     * @throws WorkflowInvalidException in case of invalid definition
     */
    @Override
    public SubProcessDefinition addSubProcess(String keyword, String name) throws WorkflowInvalidException {
        
        // The sub-process is defined on the parent state and then linked to this action as its
        // parent.
        SubProcessDefinition newSubProcess = getStateDefinition().addSubProcess(keyword, name);
        newSubProcess.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );

        return newSubProcess;
    
    }
    
    /**
     * Adds a triggered action as child of this action
     * 
     * @param keyword
     * @param name
     * @return the triggered action definition
     */
    public TriggeredStateActionDefinition addTriggeredAction(String keyword, String name) {
        
        // Triggered actions are also created on the state and linked to this action through the
        // record.
        TriggeredStateActionDefinition newAction = getStateDefinition().addTriggeredAction(keyword, name);
        newAction.getStateActionRecord().setWorkflowStateAction( getStateActionRecord() );
        return newAction;
        
    }
    
    /**
     * Adds a triggered action as child of this action, using the name as keyword
     * 
     * @param name
     * @return the triggered action definition
     */
    public TriggeredStateActionDefinition addTriggeredAction(String name) {
        
        // The name is also used as the keyword, so it must be usable as a keyword.
        return addTriggeredAction(name, name);
        
    }
    
    /**
     * Bind this action to an on-execute form
     * 
     * @param formDefinition the on-execute form
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteForm(OnExecuteFormDefinition formDefinition) {
        
        // The form binding writes the same UI configuration column as bindToOnExecuteStage. If
        // both are bound, the last call decides that column.
        getStateActionRecord().setOnExecuteFormId(formDefinition.getFormID());
        getStateActionRecord().setOnExecuteStageUiCfg(formDefinition.getUiConfiguration().toAJAX());
        return this;
        
    }
    
    /**
     * Bind this action to an on-execute form
     * 
     * @param formID
     * @param width
     * @param height
     * @param renderAsIFrame if you want to render the transition form as an iframe
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteForm(Long formID, Integer width, Integer height, boolean renderAsIFrame) {
        
        return this.bindToOnExecuteForm(new OnExecuteFormDefinition(formID, width, height).setRenderAsIFrame(renderAsIFrame));
        
    }    
    
    /**
     * Bind this action to an on-execute form
     * 
     * @param formID
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteForm(Long formID) {
        
        return this.bindToOnExecuteForm(new OnExecuteFormDefinition(formID));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageID
     * @param width
     * @param height
     * @param renderAsIFrame if you want to render the transition form as an iframe
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteStage(String stageID, Integer width, Integer height, boolean renderAsIFrame) {
        
        return this.bindToOnExecuteStage(new OnExecuteStageDefinition(stageID, width, height).setRenderAsIFrame(renderAsIFrame));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageID
     * @param width
     * @param height
     * @param stageParameters the on-execute stage parameters that will be passed to the on-execute stage
     * @param renderAsIFrame if you want to render the transition form as an iframe
     * @return this stage definition
     */
    public StateActionDefinition bindToOnExecuteStage(String stageID, Integer width, Integer height, Map<String, String> stageParameters, boolean renderAsIFrame) {
        
        return this.bindToOnExecuteStage(new OnExecuteStageDefinition(stageID, width, height).setParameters(stageParameters).setRenderAsIFrame(renderAsIFrame));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageID
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteStage(String stageID) {
        
        return this.bindToOnExecuteStage(new OnExecuteStageDefinition(stageID));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageID the stage ID
     * @param autoOpenOnPageLoad automatically opens the stage dialog when the parent page loads
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteStage(String stageID, boolean autoOpenOnPageLoad) {
        
        return this.bindToOnExecuteStage(new OnExecuteStageDefinition(stageID, null, null, autoOpenOnPageLoad));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageID
     * @param width
     * @param height
     * @return this state action definition
     */
    public StateActionDefinition bindToOnExecuteStage(String stageID, Integer width, Integer height) {
        
        return this.bindToOnExecuteStage(new OnExecuteStageDefinition(stageID, width, height));
        
    }
    
    /**
     * Use this function to bind a current state action to an on-execute stage that will be rendered on a separate dialog
     * 
     * @param stageDefinition
     * @return this stage definition
     */
    public StateActionDefinition bindToOnExecuteStage(OnExecuteStageDefinition stageDefinition) {
        
        // Stage parameters are stored as an AJAX string next to the stage id and its UI
        // configuration.
        getStateActionRecord().setOnExecuteStageId(stageDefinition.getStageID());
        getStateActionRecord().setOnExecuteStageUiCfg(stageDefinition.getUiConfiguration().toAJAX());
        getStateActionRecord().setOnExecuteStageParam(stageDefinition.getParametersAsAJAX());
        return this;
        
    }
    
    /**
     * Define an executable action for a profile
     * 
     * @param profile the profile for which the action is executable
     * @param actionType the action type
     * 
     * @return this state action definition
     * 
     * @throws WorkflowException in case of invalid profile definition
     */
    public StateActionDefinition bindToProfile(ProfileDefinition profile, ActionType actionType) throws WorkflowException {
        
        // Entries are only appended, and binding the same profile twice gives two entries.
        aclEntries.add(new StateActionACLDefinition(this, profile, actionType));
        return this;
        
    }
    
    /**
     * Define the state action to be executable by the defined set of profiles.
     *
     * @param profiles the profiles that can execute the methodAction
     *
     * @return this state action definition
     *
     * @throws WorkflowException in case of invalid profile definition
     */
    public StateActionDefinition bindToProfiles(ProfileDefinition... profiles) throws WorkflowException {
        
        // A null array binds nothing, and every profile given gets Execute rights.
        if (profiles != null){
            
            for (ProfileDefinition profile : profiles) {
                
                bindToProfile(profile, ActionType.Execute);
            
            }
        
        }
        
        return this;
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     * 
     * @param stageID the stage identifier
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID) throws WorkflowException {
        
        // With no profiles and no read-only flag the binding carries no ACL, so innerStageACL
        // treats it as an entry that overrides the state's stage ACL.
        return bindToStage(stageID, (String)null);
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering/storing it's information
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID, Map<String, ?> stageParameters) throws WorkflowException {
        
        // Map parameters are turned into the key-value string form before they are stored.
        return bindToStage(stageID, CollectionUtils.keyValueMapToString(stageParameters));
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering/storing it's information
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID, String stageParameters) throws WorkflowException {
        
        return innerStageACL(stageID, stageParameters, false, (ProfileDefinition[])null); // void action overwrites this state action stage ACL
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering/storing it's information
     * @param profiles the set of profiles that can view or edit the stage according with it's action
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID, Map<String, ?> stageParameters, ProfileDefinition... profiles) throws WorkflowException {
        
        return bindToStage(stageID, CollectionUtils.keyValueMapToString(stageParameters), profiles);
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering/storing it's information
     * @param profiles the set of profiles that can view or edit the stage according with it's action
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID, String stageParameters, ProfileDefinition... profiles) throws WorkflowException {
        
        return innerStageACL(stageID, stageParameters, false, profiles);
        
    }
    
    /**
     * Define a stage that can be viewed/edited when executing this action
     *
     * @param stageID the stage identifier
     * @param profiles the set of profiles that can view or edit the stage according with it's action
     *
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStage(String stageID, ProfileDefinition... profiles) throws WorkflowException {
        
        return bindToStage(stageID, (String)null, profiles);
        
    }
    
    /**
     * Define a stage that can be viewed when executing this action. To be able to edit the stage execute other action.
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering its information
     * @param profiles the set of profiles that can view the stage according to its action to be used as read-only
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStageReadonly(String stageID, Map<String, ?> stageParameters, ProfileDefinition... profiles) throws WorkflowException {
        
        return bindToStageReadonly(stageID, CollectionUtils.keyValueMapToString(stageParameters), profiles);
        
    }
    
    /**
     * Define a stage that can be viewed when executing this action. To be able to edit the stage execute other action.
     * 
     * @param stageID the stage identifier
     * @param stageParameters the stage parameters to be passed to the stage when rendering its information
     * @param profiles the set of profiles that can view the stage according to its action to be used as read-only
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStageReadonly(String stageID, String stageParameters, ProfileDefinition... profiles) throws WorkflowException {
        
        return innerStageACL(stageID, stageParameters, true, profiles);
        
    }
    
    /**
     * Define a stage that can be viewed when executing this action. To be able to edit the stage execute other action.
     * 
     * @param stageID the stage identifier
     * @param profiles the set of profiles that can view the stage according to its action to be used as read-only
     * 
     * @return this state definition
     * @throws WorkflowException if no stage is defined
     */
    public StateActionDefinition bindToStageReadonly(String stageID, ProfileDefinition... profiles) throws WorkflowException {
        
        return bindToStageReadonly(stageID, (String)null, profiles);
        
    }
    
    /**
     * Define the state action to be executable only by the defined user
     * 
     * @param userID the user that can execute the methodAction
     * 
     * @return this state action definition
     * 
     * @throws WorkflowException in case of invalid profile definition
     */
    public StateActionDefinition bindToUser(String userID) throws WorkflowException {
        
        // A user entry is added to the same list as the profile entries. canExecute and hasAccess
        // go through this list.
        aclEntries.add(new StateActionACLDefinition(this, userID));
        return this;
        
    }
    
    /**
     * Define the button name of the current action (the one that will appear on the HTML button).
     * 
     * @param name the button name
     * @param nameEN the English button name
     * 
     * @return the current state action definition
     */
    public StateActionDefinition buttonName(String name, String nameEN) {
        // Chaining relies on setButtonName returning the record.
        getStateActionRecord().setButtonName(name)
                              .setButtonNameTranslation(nameEN);
        return this;
    }
    
    /**
     * Checks if the context user belongs to the group of any of the profiles bound to this action
     * @param workflowExecutionContext
     * @return true if the user can execute the action
     * @throws IdentityManagerException
     */
    public boolean canExecute(WorkflowExecutionContext workflowExecutionContext) throws IdentityManagerException {
        
        // Without a user in the context nothing can match, so the result is false.
        if( workflowExecutionContext.getUser() != null ) {
            
            Iterator<StateActionACLDefinition> aclEntriesIterator = getAclEntries().iterator();
            while( aclEntriesIterator.hasNext() ) {
                
                StateActionACLDefinition nextACLEntry = aclEntriesIterator.next();
                // Only the group of each ACL entry's profile is checked, not validateProfile as
                // hasAccess does. Entries whose profile has a blank group are skipped.
                String profileGroup = nextACLEntry.getProfile().getProfileRecord().getGroupId();
                
                boolean profileHasGroup = StringUtils.isNotBlank(profileGroup);
                if( profileHasGroup ) {
                    
                    boolean userAssociatedToGroup = workflowExecutionContext.getUser().getGroupIDs().contains(profileGroup);
                    if( userAssociatedToGroup )
                        return true;
                    
                }
                
            }
            
        }
        
        // No matching group also means false when the ACL list is empty. This is the reverse of
        // hasAccess, which grants access to an empty list.
        return false;
        
    }
    
    /**
     * Clears all execution log entries of this action when returning to the workflow flow.
     * This is done so that if the action is executed when returning to this current element flow the triggered
     * action can still be executed.
     * @return this current action
     */
    public StateActionDefinition clearActionExecutionLogOnReturnToAction(){
        
        getStateActionRecord().setClearLogOnReturn(true);
        return this;
        
    }
    
    /**
     * Make the comment question to require translation.
     * @return this element instance
     */
    public StateActionDefinition commentRequireTranslation(){
        getStateActionRecord().setMustCommentRequireTrans(true);
        return this;
    }
    
    /**
     * Sets the business rule to check if this action should be enabled
     * @param conditionRuleID
     * @return this state action definition
     */
    public StateActionDefinition conditionRule(String conditionRuleID) {
        
        // With this overload the action stays visible when the condition fails.
        return conditionRule(conditionRuleID, true);
        
    }
    
    /**
     * Sets the business rule to check if this action should be enabled
     * @param conditionRuleID
     * @param showIfConditionFails
     * @return this state action definition
     */
    public StateActionDefinition conditionRule(String conditionRuleID, boolean showIfConditionFails) {
        
        getStateActionRecord().setBusinessRuleConditionId(conditionRuleID);
        getStateActionRecord().setShowIfConditionFails(showIfConditionFails);
        return this;
        
    }
    
    /**
     * Defines a dynamic custom comment question to be asked to the user before executing the action
     * @param title if null it will use the default one (if handler is not defined)
     * @param description if null it will use the default one (if handler is not defined)
     * @return this state action definition
     */
    public StateActionDefinition customCommentQuestion(String title, String description) {
        
        return customCommentQuestion(title, description, null);
        
    }
    
    /**
     * Defines a dynamic custom comment question to be asked to the user before executing the action
     * @param title if null it will use the default one (if handler is not defined)
     * @param description if null it will use the default one (if handler is not defined)
     * @param uiConfig same as a default text field property
     * @return this state action definition
     */
    public StateActionDefinition customCommentQuestion(String title, String description, UIConfigurationTextField uiConfig) {
        
        getStateActionRecord().setMustCommentTitle(title);
        getStateActionRecord().setMustCommentDesc(description);
        // A null UI configuration clears the stored value, and getUIConfigurationTextField then
        // falls back to defaults.
        getStateActionRecord().setMustCommentUiConfig(uiConfig == null ? null : uiConfig.toAJAX());
        return this;
        
    }
    
    /**
     * Registers the comment question handler identified by the IoC binding ID of the given class
     * @param clazz the handler class
     * @return this state action definition
     */
    public StateActionDefinition customCommentQuestionHandler(Class<? extends IStateActionCommentQuestionHandler> clazz) {
        
        // Only the binding ID from the annotation is stored, and the handler is looked up by it
        // each time the comment is rendered. An unannotated class only logs a warning and leaves
        // any earlier handler in place.
        IoCBindingID iocBindingAnnotation = clazz.getAnnotation(IoCBindingID.class);
        if (iocBindingAnnotation != null) {
            String iocBindingID = iocBindingAnnotation.value();
            getStateActionRecord().setMustCommentHandler(iocBindingID);
        } else {
            DIFLogger.getLogger().warn("Cannot register StateActionCommentQuestionHandler since the given handler class " + clazz.getCanonicalName() + " is not annotated with @" + IoCBinding.class.getSimpleName());
        }
        
        return this;
        
    }
    
    /**
     * Defines a dynamic custom comment question translation to be asked to the user before executing the action
     * @param title if null it will use the default one (if handler is not defined)
     * @param description if null it will use the default one (if handler is not defined)
     * @return this state action definition
     */
    public StateActionDefinition customCommentQuestionTranslation(String title, String description) {
        
        getStateActionRecord().setMustCommentTitleTrans(title);
        getStateActionRecord().setMustCommentDescTrans(description);
        return this;
        
    }
    
    /**
     * Defines the UI configuration for the comment question
     * @param uiConfig same as a default text field property
     * @return this state action definition
     */
    public StateActionDefinition customCommentUIConfiguration(UIConfigurationTextField uiConfig) {
        
        getStateActionRecord().setMustCommentUiConfig(uiConfig == null ? null : uiConfig.toAJAX());
        return this;
        
    }
    
    /**
     * Will evaluate the provided rule or rules
     * @param conditionRuleID the rule to evaluate, or the rules to evaluate divided by the '&&' token
     * @param instance the workflow API instance
     * @param context the workflow context
     * @return true if no conditions have been set, or it returns true if all rules defined by conditionRuleID returns true. False if any of the defined rules returns false
     * @throws Throwable
     */
    public boolean evaluateRule(String conditionRuleID, WorkflowAPIInstance instance, WorkflowExecutionContext context) throws Throwable {

        // A blank or null rule id means no condition is set, and that counts as satisfied.
        if (StringUtils.isBlank(conditionRuleID)) {
            return true;
        }
        
        // Context parameters are copied first, and the workflow instance and context are put in
        // afterwards. Any context parameter with the same key name is therefore overwritten by
        // these two entries.
        HashMap<String, Object> params = new HashMap<String, Object>();
        CaseInsensitiveHashMap<Object> contextParams = instance.getContextParameters(context);
        if (contextParams != null) {
            params.putAll(instance.getContextParameters(context));
        }
        params.put(ActionContextParameters.WORKFLOW_INSTANCE.name(), instance);
        params.put(ActionContextParameters.WORKFLOW_CONTEXT.name(), context);
        
        Boolean finalResult = null;
        
        // Rule ids are separated by the exact token " && ", spaces included. For example, "a &&
        // !b" evaluates rule a and the negation of rule b, while "a&&b" is looked up as one single
        // rule id. Every listed rule is evaluated, even after one has already returned false.
        for (String ruleID : conditionRuleID.split(" && ")) {
            boolean negateResult = false;
            // A leading "!" negates the rule's result. The replace call removes every "!" in the
            // id, not only the first one, before the id is looked up.
            if (ruleID.startsWith("!")) {
                negateResult = true;
                ruleID = ruleID.replace("!", "");
            }
            boolean result = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class).evaluateRule(ruleID, params);
            
            if (negateResult) {
                result = !result;
            }
            
            // finalResult starts as null so that the first rule sets it directly. Because the id
            // is not blank, split always returns at least one element, so finalResult is never
            // null at the return.
            if (finalResult == null) {
                finalResult = result;
            } else {
                finalResult = finalResult && result;
            }
            
        }
        
        return finalResult;
        
    }

    /**
     * @param workflowAPIInstance 
     * @param workflowExecutionContext
     * @param actionJustification
     * @param actionJustificationTranslation if you want to store the action justification in another language
     * @param params
     * @param endSubProcess use this parameter for sub-process actions only, set to true if you want this action to end the parent sub-process when the action ends, otherwise just set it to false
     * @return the action result
     * @throws Throwable
     */
    public WorkflowActionResult execute( WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params, boolean endSubProcess ) throws Throwable {
        
        // The final false is always passed by both execute overloads.
        return WorkflowManager.getInstance().executeAction(workflowAPIInstance, workflowExecutionContext, this, actionJustification, actionJustificationTranslation, params, endSubProcess, false);
        
    }
    
    /**
     * @param workflowAPIInstance
     * @param workflowExecutionContext
     * @param actionJustification
     * @param actionJustificationTranslation if you want to store the action justification in another language
     * @param params arguments to be passed to the action
     * @return the action result
     * @throws Throwable
     */
    public WorkflowActionResult execute( WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext, String actionJustification, String actionJustificationTranslation, CaseInsensitiveHashMap<?> params ) throws Throwable {
        
        // Not ending the parent sub-process is the default for ordinary actions.
        return execute( workflowAPIInstance, workflowExecutionContext, actionJustification, actionJustificationTranslation, params, false);
        
    }
    
    /**
     * Generate a private message as result of executing the action.
     * 
     * @param profiles the profiles that can read the generated message
     * @return this current instance
     */
    public StateActionDefinition generatePrivateMessage(ProfileDefinition ...profiles){
        
        List<String> profileIDs = new ArrayList<String>();
        // The profiles are stored as a comma-separated list of their business ids. Calling this
        // again replaces the earlier list rather than adding to it.
        for (ProfileDefinition profile : profiles) {
            profileIDs.add(profile.getProfileRecord().getProfileBusinessId());
        }
        
        getStateActionRecord().setIsGeneratePrivateMessage(true);
        getStateActionRecord().setPrivateMessageAcl( CollectionUtils.listToCommaSeparatedString(profileIDs) );
        return this;
        
    }
    
    /**
     * Generate a public message as result of executing the action, use this if the action is set to be private by default
     * @return this current state action definition
     */
    public StateActionDefinition generatePublicMessage(){
        // Only the flag is reset. Any private message ACL stored earlier stays on the record.
        getStateActionRecord().setIsGeneratePrivateMessage(false);
        return this;
    }

    /**
     * @return the aclEntries
     */
    public List<StateActionACLDefinition> getAclEntries() {
        return aclEntries;
    }

    /**
     * Returns the list of item actions defined
     * @return the action items
     */
    public List<ActionListItemDefinition> getActionItems() {
        return actionListDefinition.getActionListItems();
    }
    
    /**
     * Determines the dominant action type of this action's ACL entries for the provided context
     * 
     * @param workflowAPIInstance
     * @param workflowExecutionContext
     * @return the action type ACL for the context
     * @throws IdentityManagerException
     * @throws WorkflowException
     * @throws DataSetException
     * @throws ConfigurationException
     */
    public ActionTypeACLForContext getActionTypeACLForContext(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext workflowExecutionContext) throws DataSetException, WorkflowException, IdentityManagerException, ConfigurationException {
        
        // With no ACL entries the action is open to everyone, so Execute is returned and there are
        // no profiles to check.
        if (aclEntries.isEmpty()) {
            return new ActionTypeACLForContext(ActionType.Execute);
        }
        
        // The loop settles which ACL type dominates for the current context. The precedence is: an
        // Execute entry whose profile validates ends the search at once and replaces everything
        // gathered so far. An ExecuteOnlyWhenAllUsersOfProfileExecutedAction entry that validates
        // throws away the profiles gathered before it and takes over. A LogActionOnly entry only
        // adds its profile while that stricter type has not taken over.
        Iterator<StateActionACLDefinition> aclEntriesIterator   = aclEntries.iterator();
        // The starting value is LogActionOnly with no profiles, and it is also the answer when no
        // entry validates. A non-empty ACL list therefore never yields Execute unless one Execute
        // entry matches.
        ActionTypeACLForContext            result               = new ActionTypeACLForContext(ActionType.LogActionOnly);
        while (aclEntriesIterator.hasNext()) {
            
            StateActionACLDefinition aclEntry = aclEntriesIterator.next();
            if( ActionType.fromDBFormat(aclEntry.getStateActionAclRecord().getActionType()) == ActionType.Execute ) {
                
                if (workflowAPIInstance.validateProfile(workflowExecutionContext, aclEntry.getProfile())) {
                    
                    // A new result object is built here rather than the current one being changed.
                    // This drops any profiles collected from earlier LogActionOnly or
                    // ExecuteOnlyWhenAll... entries, so only the Execute profile is left.
                    result = new ActionTypeACLForContext(ActionType.Execute); // reset any previously defined search
                    result.addProfileToValidate(aclEntry.getProfile());
                    break;
                    
                }
                
            } else if( ActionType.fromDBFormat( aclEntry.getStateActionAclRecord().getActionType() ) == ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction ) {
                
                if (workflowAPIInstance.validateProfile(workflowExecutionContext, aclEntry.getProfile())) {
                    
                    // Profiles collected earlier are cleared, but later matching entries of the
                    // same type are appended afterwards. With two matching "all users" entries,
                    // both profiles end up in the result.
                    result.getProfilesToValidate().clear();
                    result.setDominantActionType(ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction);
                    result.addProfileToValidate( aclEntry.getProfile() );
                    
                }
                
            } else if( ( ActionType.fromDBFormat( aclEntry.getStateActionAclRecord().getActionType() ) == ActionType.LogActionOnly ) ) {
                
                // Once the stricter "all users" type has been chosen, later LogActionOnly entries
                // are ignored, so they cannot lower it again.
                if( result.getDominantActionType() != ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction ) {
                    
                    if (workflowAPIInstance.validateProfile(workflowExecutionContext, aclEntry.getProfile())) {
                        
                        result.setDominantActionType(ActionType.LogActionOnly);
                        result.addProfileToValidate( aclEntry.getProfile() );
                        
                    }
                    
                }
                
            }
            
        }
        
        return result;
        
    }
    
    /**
     * Get the action justification body for the defined action (the body to be passed to the JS action).
     * 
     * @param actionID the HTML action ID
     * @param handlerCode JS code that will be executed after user approves the comment question
     * @return the complete JS code to define an action justification
     */
    public String getCommentBodyForJSFunction(String actionID, WorkflowAPIInstance workflowInstance, WorkflowExecutionContext workflowExecutionContext, String handlerCode) {
        
        // The title is resolved in layers. The record's title, with its translation, comes first.
        // The default workflow message is used when that is null. A configured handler can then
        // replace it with a non-null title of its own.
        Map<String, String>          messages      = WorkflowManager.getMessages(workflowExecutionContext.getLanguage());
        UIConfigurationTextField     uiConfig      = getUIConfigurationTextField();
        
        IStateActionCommentQuestionHandler     handler = null;
        
        String title    = MessageUtils.getTranslation(workflowExecutionContext.getContext(), getStateActionRecord().getMustCommentTitle(), getStateActionRecord().getMustCommentTitleTrans());
        title           = StringUtils.nvl(title, messages.get("workflowJustificationTitle"));
        // Unlike the title, the body has no default message. It may stay null, and is then passed
        // to the JS call as the literal null.
        String body     = MessageUtils.getTranslation(workflowExecutionContext.getContext(), getStateActionRecord().getMustCommentDesc(), getStateActionRecord().getMustCommentDescTrans());
        if( StringUtils.isNotBlank(getStateActionRecord().getMustCommentHandler()) ) {//load custom question/title
            
            // The handler is looked up by the IoC binding ID stored through
            // customCommentQuestionHandler. If no implementation is found, the title and body
            // resolved above are kept.
            handler = DIFIoCRegistry.getRegistry().getImplementation(IStateActionCommentQuestionHandler.class, getStateActionRecord().getMustCommentHandler());
            if( handler != null ) {
                
                //initialize the handler to get the custom questions
                handler.initialize(workflowInstance, workflowExecutionContext, this);
                title   = StringUtils.nvl(handler.getQuestionTitle(), title);
                body    = StringUtils.nvl(handler.getQuestionDescription(), body);
                
            }
            
        }
        
        StringBuffer actionJS = new StringBuffer();
        
        // The argument order of workflowCommentDialog is: title, body, action id, the OK callback,
        // an empty cancel callback, the rich-text flag, language, max size, the translation flag
        // with its two labels, the session id when there is one, and the default comment. Appends
        // must keep this order.
        actionJS.append("dif.html.Forms.workflowCommentDialog(\n");
        // Title and body go through toJavascriptString because they are placed inside
        // single-quoted JS literals.
        actionJS.append("  " + (title == null ? "null" : "'" + EscapeUtils.toJavascriptString(title) + "'") + ",\n");
        actionJS.append("  " + (body == null ? "null" : "'" + EscapeUtils.toJavascriptString(body) + "'") + ",\n");
        actionJS.append("  '" + actionID + "',\n");
        actionJS.append("  function(){\n");
        // The OK callback reads the comment value from the field named by actionID, and the
        // translated value from the field named actionID + "Trans". handlerCode is then written
        // verbatim into the same function body, so it can use the variables value and valueTrans.
        actionJS.append("    var value = dif.html.Forms.workflowCommentDialogGetValue('" + actionID + "');\n");
        actionJS.append("    var valueTrans = dif.html.Forms.workflowCommentDialogGetValue('" + actionID + "Trans');\n");
        actionJS.append(handlerCode);
        actionJS.append("  },\n");
        actionJS.append("  function(){}, " + uiConfig.isRichText());
        actionJS.append(", '" + workflowExecutionContext .getLanguage()+ "', ");
        actionJS.append(uiConfig.isMaxSize());
        
        if( getStateActionRecord().isMustCommentRequireTrans() ) {
            
        	// When translation is required, three extra arguments enable the second field and
        	// label both fields. For example, with default language "en" the first label is the
        	// "text" message followed by " (EN)".
        	actionJS.append(",true,'" + messages.get("text") + " (" + DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage().toUpperCase() + ")','" + messages.get("text") + " (" + DIFGeneralConfigurationParameters.getInstance().getTranslationLanguage().toUpperCase() + ")'");
        	
        } else {
        	
        	actionJS.append(",null,null,null");
        	
        }
        
        // The session id argument is only appended when both the context and its session exist.
        if (workflowExecutionContext.getContext() != null && workflowExecutionContext.getContext().getSession() != null) {
            actionJS.append(",'" + workflowExecutionContext.getContext().getSession().getSessionID() + "'");
        }
        
        // A blank default comment from the handler is sent as null rather than as an empty string.
        if (handler != null && StringUtils.isNotBlank(handler.getDefaultComment())) {
            actionJS.append(",'" + EscapeUtils.toJavascriptString(handler.getDefaultComment()) + "'");
        } else {
            actionJS.append(",null");
        }
        
        actionJS.append(");");
        
        return actionJS.toString();
        
    }

    /**
     * @return the action keyword as a variable name
     */
    public String getKeywordAsVariableName() {
        return StringUtils.toVariableName(getStateActionRecord().getKeyword());
    }
    
    /**
     * @return the highest execution order of the defined action items (0 if none)
     */
    private Long getLastExecutionOrderValue() {
        
        // The highest execution order found among the existing items, ignoring items that have
        // none, and 0 when there are no items. For example, items ordered 10, null and 20 give 20,
        // so the next appended item gets 21. An empty list gives 0, so the first item gets 1.
        long lastExecutionOrder = 0;
        
        Iterator<ActionListItemDefinition> actionItemsIterator = getActionItems().iterator();
        
        while( actionItemsIterator.hasNext() ) {
            
            ActionListItemDefinition actionListItemDefinition = actionItemsIterator.next();
            
            if( actionListItemDefinition.getActionListItemRecord().getExecutionOrder() != null ) {
                
                if( actionListItemDefinition.getActionListItemRecord().getExecutionOrder() > lastExecutionOrder )
                    lastExecutionOrder = actionListItemDefinition.getActionListItemRecord().getExecutionOrder();
                    
            }
            
        }
        
        return lastExecutionOrder;
        
    }

	/**
	 * Get the on-execute form definition if defined for this state action
	 * 
	 * @param language the language to get the form description translation in
	 * @return the on-execute form or null if not defined
	 */
	public OnExecuteFormDefinition getOnExecuteFormDefinition(String language) {
		
		// The form is considered bound when its id is non-null. The stage check below uses a blank
		// test instead, because the stage id is a string.
		if (getStateActionRecord().getOnExecuteFormId() == null) {
			return null;
		}
		
		return new OnExecuteFormDefinition(getStateActionRecord(), language);
		
	}

	/**
	 * Retrieve onexecute stage definition if existent
	 * 
	 * @param Language
	 * @return the on-execute stage or null if not defined
	 */
	public OnExecuteStageDefinition getOnExecuteStageDefinition(String Language) {
	    
	    if (StringUtils.isBlank(getStateActionRecord().getOnExecuteStageId())) {
	    	return null;
	    }
	    
	    return new OnExecuteStageDefinition(getStateActionRecord(), Language);
	    
	}

    /**
     * Get the current stage ID assigned to this action
     * 
     * @return the stage identifier
     */
    public String getStageID() {
        return getStateActionRecord().getStageId();
    }
    
    /**
     * @return the stateActionRecord
     */
    public WorkflowStateAction getStateActionRecord() {
        return stateActionRecord;
    }
    
    /**
     * @return the stateDefinition
     */
    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }
    
    public WorkflowActionTriggers getTriggerType(){
        // The trigger type is read from the record, and isTriggered is true whenever that record
        // has one.
        return WorkflowActionTriggers.fromDB(this.getStateActionRecord());
    }
    
    /**
     * Get the UI configuration of the comment question text field.
     * 
     * @return the UI configuration (if not defined it is a new instance)
     */
    public UIConfigurationTextField getUIConfigurationTextField() {
        // An unset or unparsable configuration gives a new default instance, so callers never get
        // null.
        return CommonUtils.nvl(JSONUtils.fromJSON( getStateActionRecord().getMustCommentUiConfig(), UIConfigurationTextField.class),
        		new UIConfigurationTextField());
    }
    
    /**
     * Get a valid stage ACL that is valid for the provided stage ID.
     * If this action defines no stage the state ACLs are used.
     * 
     * @param workflowAPIInstance
     * @param context
     * @param stageID 
     * @return a valid stage ACL, if no ACL is valid than null is returned
     * @throws DataSetException 
     * @throws WorkflowException 
     * @throws IdentityManagerException 
     */
    public IStageACL getValidACLForStage(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext context, String stageID) throws DataSetException, WorkflowException, IdentityManagerException {
        
        // This decides the stage ACL in three cases. If the action has no stage of its own and
        // does not ask for ACL validation, the parent state's stage ACLs decide. If the requested
        // stage is the action's own stage and validation is off, no check is needed. Otherwise the
        // action's own stage ACL entries are analysed.
        if( StringUtils.isBlank(this.getStageID()) && !getStateActionRecord().isStageValidateAcl() ) {
            return getStateDefinition().getValidACLForStage(workflowAPIInstance, context, stageID);
        } if( StringUtils.isNotBlank(this.getStageID()) && getStageID().equalsIgnoreCase(stageID) && !getStateActionRecord().isStageValidateAcl() )  {
            return StateStageACLDefinition.NO_VALIDATION_NEEDED_RESULT;
        }
        
        StateActionStageACLDefinition activeACL = StateDefinition.analyzeACLs(stageID, this.stateActionStageACLs, workflowAPIInstance, context);
        // A null stageID means any stage. In that case the first active ACL is accepted whatever
        // stage it names; otherwise the ACL's stage must match, ignoring case.
        if( activeACL != null  && (stageID == null || activeACL.getStateActionStageAclRecord().getStageId().equalsIgnoreCase(stageID) ) )
            return activeACL;
        
        return null;
        
    }
    
    /**
     * Get a valid stage ACL that is valid for any stage ID.
     * 
     * @param workflowAPIInstance
     * @param context
     * @return a valid stage ACL, if no ACL is valid than null is returned
     * @throws DataSetException 
     * @throws WorkflowException 
     * @throws IdentityManagerException 
     */
    public IStageACL getValidACLForStage(WorkflowAPIInstance workflowAPIInstance, WorkflowExecutionContext context) throws DataSetException, WorkflowException, IdentityManagerException {
        
        return getValidACLForStage(workflowAPIInstance, context, null);
        
    }


	/**
     * @return the workflow definition of the parent state
     */
    public WorkflowDefinition getWorkflowDefinition() {
        return getStateDefinition().getWorkflow();
    }

    /**
     * Define to what group id this transition will add.
     * @return this element instance
     */
    public StateActionDefinition groupID(String transferTo){
        // Only the group id is stored on the record here.
        getStateActionRecord().setGroupId(transferTo);
        return this;
    }
    
    /**
     * Validates this action according with the defined profiles in the provided context
     * @param instance the workflow API instance
     * @param context the workflow context
     * @return true if the user that corresponds to the provided context has access, false otherwise
     * 
     * @throws IdentityManagerException
     * @throws DataSetException
     * @throws WorkflowException
     * @throws ConfigurationException
     */
    public boolean hasAccess(WorkflowAPIInstance instance, WorkflowExecutionContext context) throws IdentityManagerException, DataSetException, WorkflowException, ConfigurationException {
        
        // An action with no ACL entries is accessible to anyone.
        if (aclEntries.isEmpty()) {

            return true;
        }
        
        boolean canAccess = false;
        Iterator<StateActionACLDefinition> aclEntriesIterator = aclEntries.iterator();
        // The loop stops at the first profile that validates, so the profiles after it are never
        // checked.
        while (!canAccess && aclEntriesIterator.hasNext()) {
            
            StateActionACLDefinition aclEntry = aclEntriesIterator.next();
            
            canAccess = canAccess || instance.validateProfile(context, aclEntry.getProfile());
            
        }
        
        return canAccess;
        
    }
    
    /**
     * Get flag that specifies if an action item for the defined type exists
     * 
     * @param actionTypeID the action item code to search
     * @return true if exists an action item with the provided code
     */
    public boolean hasActionItemForType( String actionTypeID ){
         
        boolean result = false;
        
        for( ActionListItemDefinition actionItem : getActionItems() ){
            
            // Action type codes are compared with equals, so the match is case-sensitive.
            if( actionTypeID.equals( actionItem.getActionListItemRecord().getActionType() )) {
                result = true;
                break;
            }
                
        }
        
        return result;
        
    }
    
    /**
     * Check if this state action as child actions defined that are only executable if an error occurs in the current one
     * @return true if this state action as child actions related with errors
     */
    @Override
    public boolean hasOnErrorActions() {
        
        // Only actions registered as children of this one on the parent state are checked.
        for( StateActionDefinition nextAction : getStateDefinition().getActionsForAction(this).values() ) {
            
            if( nextAction.isExecuteOnError() )
                return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Set this action to be hidden.
     * If this action is set to hidden it will be hidden to the user, and only executable
     * by other actions.
     */
    public StateActionDefinition hidden(){
        getStateActionRecord().setHidden(true);
        return this;
    }
    
    /**
     * Initialize this state action definition according with the provided instance
     * @param stateActionDefinition
     */
    protected void initialize( StateActionDefinition stateActionDefinition ) {
        
        // The record, ACL list and action list are shared with the given definition, not copied,
        // so later changes through either object affect both. Stage ACLs and the diagram position
        // are not taken over.
        this.stateDefinition    = stateActionDefinition.getStateDefinition();
        this.stateActionRecord  = stateActionDefinition.stateActionRecord;
        this.aclEntries         = stateActionDefinition.aclEntries;
        this.actionListDefinition = stateActionDefinition.actionListDefinition;
        
    }
  
    /**
     * Add ACL entries for a stage.
     * 
     * @param stageID a stage ID if no previous stage has been bound. If a previous stage has been bound this {@link StateActionDefinition} this parameter can be null.
     * @param stageParameters
     * @param readonly set to true if it is going to be used as read-only
     * @param profiles
     * @return this state action definition
     * @throws WorkflowException if no stage is defined
     */
    private StateActionDefinition innerStageACL(String stageID, String stageParameters, boolean readonly, ProfileDefinition ...profiles) throws WorkflowException{
    	
        // A stage ID is needed, either the one passed in or one already stored on the record.
        // Without either there is no stage to attach the ACL to.
        if (StringUtils.isBlank(stageID) && StringUtils.isBlank(getStateActionRecord().getStageId())){
    		throw new WorkflowException("Must set the stage to grant the ACL to");
    			
    	}
    	
        // An ACL is needed when the binding is read-only or names profiles. This flag also becomes
        // the record's stageValidateAcl on the first binding, which getValidACLForStage reads
        // later.
        boolean hasACL = readonly || (profiles != null && profiles.length > 0);
        
        // The first stage bound becomes the action's own stage and is stored on the record itself.
        // The local stageID and parameters are then cleared, so the ACL entries below carry null
        // for them instead of a copy of the record's values.
        if (StringUtils.isBlank(getStateActionRecord().getStageId())) {
            
            getStateActionRecord().setStageId(stageID);
            getStateActionRecord().setStageParameters(stageParameters);
            getStateActionRecord().setStageValidateAcl(hasACL);
            stageID = null;
            stageParameters = null;
            
        }
        
        // Without profiles and without read-only, a single entry with no profile is added. It
        // replaces the state's stage ACL for this action.
        if( !hasACL ) {// void action overwrites this state ACL stage entries
            
            StateActionStageACLDefinition acl = new StateActionStageACLDefinition(this, stageID, stageParameters, readonly, null);
            stateActionStageACLs.add(acl);
            
        } else {
            
            // This branch is reached for a read-only binding with an empty profile array. It adds
            // one read-only entry with no profile.
            if( profiles.length == 0 ) {
                
                StateActionStageACLDefinition acl = new StateActionStageACLDefinition(this, stageID, stageParameters, readonly, null);
                stateActionStageACLs.add(acl);
                
            }
            else {
                
                // One ACL entry is added per profile. For example, three profiles give three
                // entries that share the same stage, parameters and read-only flag.
                for (ProfileDefinition profile : profiles) {
                    
                    StateActionStageACLDefinition acl = new StateActionStageACLDefinition(this, stageID, stageParameters, readonly, profile);
                    stateActionStageACLs.add(acl);
                    
                }
                
            }
            
        }
        
        return this;
    	
    }

    /**
     * Indicates whether action should be executed automatically or not.
     * 
     * @return true if the action is executed automatically
     */
    public boolean isAutoExecute() {
        return WorkflowActionTypes.AUTO_EXECUTE.equals(this);
    }

    public boolean isExecuteOnError() {
        return isExecuteOnError(getStateActionRecord());
    }

    public boolean isSubProcess() {
        return WorkflowActionTypes.SUB_PROCRESS.equals(this);
    }

    public boolean isSubWorkflow() {
        return WorkflowActionTypes.SUB_WORKFLOW.equals(this);
    }

    public boolean isTriggered() {
        return isTriggered(getStateActionRecord());
    }

    /**
     * Will evaluate the condition rule if there is one, and return the result.
     * If there is not a conditional rule this method will evaluate as true
     * 
     * @param instance
     * @param context
     * @return the rule evaluation result
     * @throws Throwable
     */
    public boolean isValidConditionRule(WorkflowAPIInstance instance, WorkflowExecutionContext context) throws Throwable {
        
        return evaluateRule(getStateActionRecord().getBusinessRuleConditionId(), instance, context);
        
    }
    
    /**
     * Will evaluate the execution condition rule if there is one, and return the result.
     * If there is not a conditional rule this method will evaluate as true
     * 
     * @param instance
     * @param context
     * @return the rule evaluation result
     * @throws Throwable
     */
    public boolean isValidExecutionConditionRule(WorkflowAPIInstance instance, WorkflowExecutionContext context) throws Throwable {
        
        return evaluateRule(getStateActionRecord().getExecutionRuleConditionId(), instance, context);
        
    }
    
    /**
     * Adds an action item that links this action to the provided action
     * 
     * @param actionToLink
     * @return the action item definition added to link the action
     */
    public ActionListItemDefinition linkAction(StateActionDefinition actionToLink) {
        
        long executionOrder = getLastExecutionOrderValue() + 1;
        
        ActionListItemDefinition item = addItem(WorkflowActionLinkStateAction.class, null, null, null, null, null, executionOrder, true );
        // Same parameter names as addItemNewStateAndExecuteAction, but the item runs
        // WorkflowActionLinkStateAction.
        item.addParameter(WorkflowActionLinkStateAction.NEW_STATE, actionToLink.getStateDefinition().getStateRecord().getKeyword());
        item.addParameter(WorkflowActionLinkStateAction.STATE_ACTION, actionToLink.getStateActionRecord().getKeyword());
        
        if( getStateActionRecord().isMustComment() ) {
            item.addActionComment("messageDetails");
        }
        
        return item;
    }

    /**
     * @return the persisted state action record
     * @throws DataSetException
     */
    public WorkflowStateAction persistToDatabase() throws DataSetException {
        
        // The action list is persisted first because its record is linked to the action record
        // below.
        actionListDefinition.persistToDatabase();
        
        if( this.stateActionRecord.getWorkflowSubProcess() != null ) {
            // The subprocess is persisted through the workflow definition, and the record returned
            // by that call replaces the one held here.
            this.stateActionRecord.setWorkflowSubProcess( getWorkflowDefinition().persistSubProcess(this.stateActionRecord.getWorkflowSubProcess()) );
        }
        
        this.stateActionRecord.setWorkflowState( getStateDefinition().getStateRecord() );
        this.stateActionRecord.setWorkflowActionList(actionListDefinition.getActionListRecord());
        // The diagram position is only saved if position() was called or a configuration was
        // loaded; otherwise uiConfig is stored as null.
        this.stateActionRecord.setUiConfig(uiConfiguration == null ? null :  uiConfiguration.toAJAX());
        // insert returns the stored record, and it replaces the field. From here on, the
        // definition and its ACL entries work with the persisted instance.
        this.stateActionRecord = WorkflowStateAction.getDataSetInstance().insert(this.stateActionRecord);
        
        // ACL and stage ACL entries are persisted only after the action record has been inserted
        // and replaced. Both kinds were built around this definition.
        Iterator<StateActionACLDefinition> aclEntriesIterator = aclEntries.iterator();
        while (aclEntriesIterator.hasNext()) {

            StateActionACLDefinition nextACLEntry = aclEntriesIterator.next();
            nextACLEntry.persistToDatabase();
            
        }
        
        for( StateActionStageACLDefinition stageAclEntry : stateActionStageACLs )
            stageAclEntry.persistToDatabase();
        
        return this.stateActionRecord;
    
    }
    
    /**
     * The action position in the process display (diagram)
     * @return the position to configure in the process design UI IDE
     */
    public UIElementPosition position(){
        // Created lazily so the caller can set coordinates, which persistToDatabase then saves as
        // JSON.
        if( uiConfiguration == null ) uiConfiguration = new UIElementPosition();
        return uiConfiguration;
    }
    
    /**
     * Do not generate a public message for this action. This may be used in case you don't want the framework to
     * generate the comment message of the transaction based on the used translations (created action).
     * If you use properties of for example {@link StateActionDefinition#customCommentQuestion(String, String)} you
     * must do this anyways, otherwise the action comment will be replicated.
     * 
     * @return this element instance
     */
    public StateActionDefinition skipMessageGeneration(){
        // Turn this off when a custom comment question is used; otherwise the comment is generated
        // as well and appears twice.
        getStateActionRecord().setAutoMessageGeneration(false);
        return this;
    }

    /**
     * Defines the action name in a translated language
     * @param nameTranslation
     * @return this state action definition instance
     */
    public StateActionDefinition translation(String nameTranslation){
        getStateActionRecord().setNameTranslation(nameTranslation);
        return this;
    }
    
    /**
     * Defines the action name and description in a translated language
     * @param nameTranslation
     * @param descriptionTranslation
     * @return this state action definition instance
     */
    public StateActionDefinition translation(String nameTranslation, String descriptionTranslation){
        getStateActionRecord().setNameTranslation(nameTranslation);
        getStateActionRecord().setDescriptionTranslation(descriptionTranslation);
        return this;
    }
}
