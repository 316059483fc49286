/*
 * Binds one shared ExpenseClaimWorkflow instance to IWorkflow under the ID from its IoCBindingID
 * annotation.
 */
package pt.bratevex.dif.example;

import pt.bratevex.dif.workflow.IWorkflow;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * The example application's IoC module: its workflow.
 */
public class ExampleModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bindWithAnnotationID(IWorkflow.class, ExpenseClaimWorkflow.class).asSingleton();
	}
}
