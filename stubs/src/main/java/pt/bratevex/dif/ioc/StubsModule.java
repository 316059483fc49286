package pt.bratevex.dif.ioc;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.IdentityManagerImpl;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryManagerImpl;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.config.ConfigurationsImpl;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Stand-in for the host's own IoC bindings: the framework services this module calls.
 */
public class StubsModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bind(IConfigurations.class, ConfigurationsImpl.class).asSingleton();
		binder.bind(IDEMManager.class, DEMManagerImpl.class).asSingleton();
		binder.bind(IDocumentRepositoryManager.class, DocumentRepositoryManagerImpl.class).asSingleton();
		binder.bind(IIdentityManager.class, IdentityManagerImpl.class).asSingleton();
		binder.bind(IMessageManager.class, MessageManagerImpl.class).asSingleton();
	}
}
