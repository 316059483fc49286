package pt.bratevex.dif.startup;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.workflow.WorkflowManager;

/**
 * Stand-in for the host's start of the module: the IoC registry is loaded, the flow manager is
 * initialized (it initializes the rules manager) and the workflow manager loads the workflows.
 */
public class DIFStartup {

	public static void start() throws Exception {
		DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class).initialize();
		WorkflowManager.getInstance();
	}
}
