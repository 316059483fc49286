package pt.bratevex.dif.ioc;

import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryManagerImpl;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Stand-in for the host's own IoC bindings: the framework services this module calls.
 */
public class StubsModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bind(IDocumentRepositoryManager.class, DocumentRepositoryManagerImpl.class).asSingleton();
		binder.bind(IMessageManager.class, MessageManagerImpl.class).asSingleton();
	}
}
