/*
 * Contract that every workflow action implements. execute receives the instance, the action list
 * item being run, the execution context and a parameter map, and it returns a result. The defaults
 * report no per-profile repetition, no flow behaviour and no flow prevention.
 */
package pt.bratevex.dif.workflow.actions;

import java.util.Map;

import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowParameterDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public interface IWorkflowAction {

	WorkflowActionResult execute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition actionListItem, 
			WorkflowExecutionContext context, Map<String, Object> parameters) throws Throwable;
	
	/**
	 * Defaults to false. The rule-per-profile action overrides it to return true.
	 */
	default boolean executeForEachProfileInstanceWhenAllAreRequiredToAdvance () {
		return false;
	}

	String getDescription();
	
	String getName();
	
	public CaseInsensitiveHashMap<WorkflowParameterDefinition> getWorkflowParameterDefinition();
	
	public default boolean isFlow() {
		return false;
	}
	
	public default boolean isPreventFlow() {
	    return false;
	}
}
