/*
 * Deletes the logged executions of one state action for the current workflow instance, so that
 * action's log starts empty again. The state is looked up by the injected keyword and the action
 * by the injected ID, and a FAILURE result is returned if either is missing. The delete runs as a
 * bulk HQL statement in a repository transaction. Afterwards the instance's executed-actions cache
 * is emptied so it does not keep the deleted entries.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID("clearStateActionExecutionLOG")
public class WorkflowActionClearStateActionExecutionLog extends AbstractWorkflowAction {

	@WorkflowParameter(name="Action ID")
	protected String actionID;

	@WorkflowParameter(name="State keyword")
	protected String stateKeyword;
	
	@Override
	public String getName() {
		return "Clear the execution log of the given state action of the workflow instance";
	}
	
	@Override
	protected WorkflowActionResult internalExecute(
			WorkflowAPIInstance workflowInstance,
			ActionListItemDefinition workflowActionListItem,
			WorkflowExecutionContext workflowContext,
			Map<String, Object> params) throws Throwable {
		
		StateDefinition state = workflowInstance.getWorkflow().getState( stateKeyword );
		
		if( state == null )
			return new WorkflowActionResult( WorkflowActionResultState.FAILURE, "Missing or invalid state ID" );
		
		StateActionDefinition stateAction = state.getAction( actionID );

		if( stateAction == null )
			return new WorkflowActionResult( WorkflowActionResultState.FAILURE, "Missing or invalid state action" );
		
		// The returned flag tells whether a transaction was already active. The commit below
		// depends on it, so an enclosing transaction keeps control of its own commit.
		boolean wasActive = DIFRepositoryFactory.openTransaction();
		
		// Rows are matched by instance ID and state action ID, which are bound as named parameters
		// below.
		String hqlDelete = "delete " + WorkflowStateActionLog.class.getCanonicalName() +
				" where " + WorkflowStateActionLog.FK().workflowInstance().ID() + " = :workflowInstanceID" +
				" and " + WorkflowStateActionLog.FK().workflowStateAction().ID() + " = :stateActionID";
		
		Session session	= DIFRepositoryFactory.getSession();
		Query	query 	= session.createQuery( hqlDelete );
		
		query.setLong( "workflowInstanceID" , workflowInstance.getWorkflowInstanceID() );
		// The key is the ID of the state action's stored record, not the actionID parameter
		// string.
		query.setLong( "stateActionID" 		, stateAction.getStateActionRecord().getId() );
		  
		query.executeUpdate();
		
		workflowInstance.getExecutedActionsCache().clear();
		
		// Only commit when the transaction was opened here
		if ( !wasActive )
			session.getTransaction().commit();
		
		return new WorkflowActionResult( WorkflowActionResultState.SUCCESS );
	}

}
