/*
 * Runs the same rule as its parent, but overrides the flag so it is run for each profile instance
 * when all of them are required to advance.
 */
package pt.bratevex.dif.workflow.actions;

import pt.bratevex.utils.ioc.modules.IoCBindingID;

@IoCBindingID(value="executeRuleForEachProfileInstance")
public class WorkflowActionExecuteRuleForEachProfileInstance extends WorkflowActionExecuteRule {
	
	@Override
	public boolean executeForEachProfileInstanceWhenAllAreRequiredToAdvance() { return true; }
}
