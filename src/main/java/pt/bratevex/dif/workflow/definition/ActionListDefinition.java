/*
 * Holds one workflow action list as an editable definition: it wraps a WorkflowActionList record
 * together with ActionListItemDefinition objects for its items. It is built either from a stored
 * record, whose items are wrapped and sorted by execution order, or from a bare name with an empty
 * new record. Items are then added through the addItem and addItemNewState variants.
 * persistToDatabase writes the list record first and then each item in list order.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionList;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowActionListItem;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeState;
import pt.bratevex.utils.common.CollectionUtils;

public class ActionListDefinition {
	
	/**
	 * The owning workflow; persistToDatabase takes its database record and links this list to it.
	 */
	private final WorkflowDefinition				workflow;
	
	/**
	 * Sorted only when loaded by the record constructor; items added later are appended in call
	 * order, whatever their execution order.
	 */
	private List<ActionListItemDefinition>			actionListItems;
	
	/**
	 * Replaced by the result of the insert in persistToDatabase, so after persisting it holds the
	 * record that insert returned.
	 */
	private WorkflowActionList						actionListRecord;
	
	
	public ActionListDefinition(WorkflowDefinition workflow, WorkflowActionList actionListRecord) {
		
		this.actionListItems 	= new ArrayList<ActionListItemDefinition>();
		this.workflow 			= workflow;
		this.actionListRecord 	= actionListRecord;
		
		for(WorkflowActionListItem actionListItem: actionListRecord.getWorkflowActionListItems()) {
			actionListItems.add(new ActionListItemDefinition(this, actionListItem));
		}
		
				
		// Sorts ascending by the item records' execution order, so an item loaded with order 2
		// comes before one with order 5.
		Collections.sort(this.actionListItems, new Comparator<ActionListItemDefinition>() {			
			@Override
			public int compare(ActionListItemDefinition a1, ActionListItemDefinition a2) {
				return a1.getActionListItemRecord().getExecutionOrder().compareTo(a2.getActionListItemRecord().getExecutionOrder());
			}			
		});
	}	
	
	/**
	 * Starts a new, empty list whose record carries only the name until persistToDatabase sets its
	 * workflow.
	 */
	public ActionListDefinition(WorkflowDefinition workflow, String name) {
		
		this.actionListItems 	= new ArrayList<ActionListItemDefinition>();
		this.workflow 			= workflow;
		this.actionListRecord 	= new WorkflowActionList();
		
		this.actionListRecord.setName(name);
	}
	
	public ActionListItemDefinition addItem(String actionType, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, Long executionOrder, boolean failActionListOnError) {
		
		ActionListItemDefinition actionListItem = new ActionListItemDefinition(this, actionType, actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, executionOrder, failActionListOnError);
		this.actionListItems.add(actionListItem);
			
		return actionListItem;
	}	
	
	/**
	 * The action type is taken from WorkflowManager.getActionID for the given class, and the
	 * varargs are turned into a map by CollectionUtils.toMap before being added to the item.
	 */
	public ActionListItemDefinition addItem(Class<? extends IWorkflowAction> actionClass, String actionItemBusinessId, String businessFlowActionId, String businessRuleExecutionId, String businessAlertId, StateDefinition newState, Long executionOrder, boolean failActionListOnError, String...params) {
		
		Map<String, String> paramMap	= CollectionUtils.toMap(params);
		ActionListItemDefinition actionListItem = new ActionListItemDefinition(this, WorkflowManager.getActionID(actionClass), actionItemBusinessId, businessFlowActionId, businessRuleExecutionId, businessAlertId, newState, executionOrder, failActionListOnError);
		// Each parameter goes through addParameter, which also rewrites the record's JSON parameters.
		paramMap.forEach(actionListItem::addParameter);
		
		this.actionListItems.add(actionListItem);
			
		return actionListItem;
	}
	
	/**
	 * Appends the given item as it is; its own link to a list is not checked against this one.
	 */
	public ActionListItemDefinition addItem(ActionListItemDefinition actionListItem) {
		this.actionListItems.add(actionListItem);	
		return actionListItem;
	}
	
	public ActionListItemDefinition addItemNewState(StateDefinition newState, boolean failActionListOnError) {
		
		return addItemNewState(newState, null, failActionListOnError);
	}	
	
	public ActionListItemDefinition addItemNewState(StateDefinition newState, Long executionOrder, boolean failActionListOnError) {
		
		// Without an explicit order the item is placed after the last one
		if(executionOrder==null)
		{
			// With items ordered 3, null and 7 the highest order is 7, so the new item gets 8; on
			// an empty list it gets 1.
			executionOrder=getLastExecutionOrderValue()+1;
		}
		// A state change is a WorkflowActionChangeState item with no business, flow action, rule
		// or alert ids.
		return addItem(WorkflowActionChangeState.class, null, null, null, null, newState, executionOrder, failActionListOnError);
	}		
	
	/**
	 * Uses an automatic execution order and makes the whole list fail if this state change fails.
	 */
	public ActionListItemDefinition addItemNewState(StateDefinition newState) {
		
		return addItemNewState(newState, true);
	}
	
	/**
	 * Returns the internal list itself, so callers that change it change this definition.
	 */
	public List<ActionListItemDefinition> getActionListItems() {
		return actionListItems;
	}

	public WorkflowActionList getActionListRecord() {
		return actionListRecord;
	}
	
	/**
	 * Items without an execution order are skipped, and the result never drops below 0.
	 */
	private Long getLastExecutionOrderValue(){
		long lastExecutionOrder=0;
		for(ActionListItemDefinition actionListItemDefinition: getActionListItems())
		{
			if(actionListItemDefinition.getActionListItemRecord().getExecutionOrder()!=null &&
					actionListItemDefinition.getActionListItemRecord().getExecutionOrder()>lastExecutionOrder)
			{
				lastExecutionOrder=actionListItemDefinition.getActionListItemRecord().getExecutionOrder();
			}
		}
		return lastExecutionOrder;
	}

	public WorkflowDefinition getWorkflow() {
		return workflow;
	}
	
	public WorkflowActionList persistToDatabase() throws DataSetException {
		
		this.actionListRecord.setWorkflow(getWorkflow().getWorkflowDatabaseRecord());
		
		this.actionListRecord = WorkflowActionList.getDataSetInstance().insert(this.actionListRecord);
		
		// Items are persisted only after the list record has been inserted and replaced by the
		// insert result.
		for(ActionListItemDefinition actionListItem : actionListItems) {
			actionListItem.persistToDatabase();
		}
		
		return this.actionListRecord;
	}	
	
}
