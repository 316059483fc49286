/*
 * Starts the framework, then reads back what startup registered and prints it: the root rule
 * groups with their rule IDs, the flows with their action IDs, the IDs of the bound workflow
 * action types, and for each workflow its business ID, name, active definition version and each
 * state with its action keys. Every lookup goes through the IoC registry or the workflow manager,
 * so all of them must follow the start call.
 */
package pt.bratevex.dif.example;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.workflow.IWorkflow;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;

/**
 * The example's host: it does the host's part (starts the framework's stand-in and the module),
 * prints what loaded and exits.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		// Must run first; every lookup below reads registrations made during start.
		DIFStartup.start();

		for (RuleGroupDescriptor group : DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class).getRootRuleGroups()) {
			System.out.println("Rule group: " + group.getUniqueName() + " " + group.getRuleIDs());
		}
		for (FlowDescriptor flow : DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class).getFlows()) {
			System.out.println("Flow: " + flow.getUniqueName() + " " + flow.getActionIDs());
		}
		System.out.println("Workflow action types: " + DIFIoCRegistry.getRegistry().getImplementationsMap(IWorkflowAction.class).keySet());
		for (IWorkflow workflow : WorkflowManager.getInstance().getWorkflows()) {
			WorkflowDefinition definition = workflow.getActiveDefinition();
			System.out.println("Workflow: " + workflow.getBusinessId() + " (" + workflow.getName() + ") active version " + definition.getCurrentVersionString());
			for (StateDefinition state : definition.getStates().values()) {
				System.out.println("  State: " + state.getStateRecord().getKeyword() + " actions " + state.getAllActions().keySet());
			}
		}
		// Ends the JVM explicitly, even if threads started by the framework are still running.
		System.exit(0);
	}
}
