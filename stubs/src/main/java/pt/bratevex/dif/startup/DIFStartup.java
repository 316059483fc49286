package pt.bratevex.dif.startup;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;

/**
 * Stand-in for the host's start of the module: the IoC registry is loaded and the flow manager is
 * initialized (it initializes the rules manager).
 */
public class DIFStartup {

	public static void start() throws Exception {
		DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class).initialize();
	}
}
