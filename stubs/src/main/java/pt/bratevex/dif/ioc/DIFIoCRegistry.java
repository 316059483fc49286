package pt.bratevex.dif.ioc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ioc.modules.IoCBinding;

/**
 * Stand-in for the framework's IoC registry. Built once from the host's own {@link StubsModule} and
 * every {@link IIoCModule} that java.util.ServiceLoader lists, it hands the instances on to Guice: a class bound as a singleton is
 * the same object through every lookup, and Guice fills the @Inject fields of what it makes.
 */
public class DIFIoCRegistry {

	private static DIFIoCRegistry registry;

	public static <T> T get(Class<T> interfaceClass) {
		return getRegistry().getImplementation(interfaceClass);
	}

	public static synchronized DIFIoCRegistry getRegistry() {
		if (registry == null) {
			registry = new DIFIoCRegistry();
		}
		return registry;
	}

	private final List<IoCBinding> bindings;

	private final Injector injector;

	private DIFIoCRegistry() {
		IoCBinder binder = new IoCBinder();
		new StubsModule().configure(binder);
		for (IIoCModule module : ServiceLoader.load(IIoCModule.class)) {
			module.configure(binder);
		}
		bindings = binder.getBindings();

		final Map<Class<?>, Boolean> singletons = new HashMap<Class<?>, Boolean>();
		final Map<Class<?>, Class<?>> defaults = new LinkedHashMap<Class<?>, Class<?>>();
		for (IoCBinding binding : bindings) {
			singletons.merge(binding.getImplementation(), binding.isSingleton(), Boolean::logicalOr);
			if (binding.getId() == null && binding.getInterface() != binding.getImplementation()) {
				defaults.putIfAbsent(binding.getInterface(), binding.getImplementation());
			}
		}

		injector = Guice.createInjector(new AbstractModule() {

			@Override
			@SuppressWarnings({"unchecked", "rawtypes"})
			protected void configure() {
				for (Map.Entry<Class<?>, Boolean> singleton : singletons.entrySet()) {
					if (singleton.getValue()) {
						bind(singleton.getKey()).in(Singleton.class);
					}
				}
				for (Map.Entry<Class<?>, Class<?>> binding : defaults.entrySet()) {
					bind((Class) binding.getKey()).to((Class) binding.getValue());
				}
			}
		});
	}

	/**
	 * The binding without an id, else the first one; a class bound under no interface is made as it
	 * is.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getImplementation(Class<T> interfaceClass) {
		IoCBinding found = null;
		for (IoCBinding binding : bindings) {
			if (binding.getInterface() == interfaceClass && (found == null || (found.getId() != null && binding.getId() == null))) {
				found = binding;
			}
		}
		if (found != null) {
			return (T) injector.getInstance(found.getImplementation());
		}
		return interfaceClass.isInterface() ? null : injector.getInstance(interfaceClass);
	}

	@SuppressWarnings("unchecked")
	public <T> T getImplementation(Class<T> interfaceClass, String id) {
		for (IoCBinding binding : bindings) {
			if (binding.getInterface() == interfaceClass && binding.getId() != null && binding.getId().equals(id)) {
				return (T) injector.getInstance(binding.getImplementation());
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getImplementations(Class<T> interfaceClass) {
		List<T> result = new ArrayList<T>();
		for (IoCBinding binding : bindings) {
			if (binding.getInterface() == interfaceClass) {
				result.add((T) injector.getInstance(binding.getImplementation()));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getImplementationsMap(Class<T> interfaceClass) {
		Map<String, T> result = new LinkedHashMap<String, T>();
		for (IoCBinding binding : bindings) {
			if (binding.getInterface() == interfaceClass) {
				result.put(binding.getId(), (T) injector.getInstance(binding.getImplementation()));
			}
		}
		return result;
	}
}
