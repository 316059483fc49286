package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the utility library's IoC binder: collects the bindings the modules declare.
 */
public class IoCBinder {

	private final List<IoCBinding> bindings = new ArrayList<IoCBinding>();

	public <I> IoCBinding bind(Class<I> interfaceClass, Class<? extends I> implementation) {
		IoCBinding binding = new IoCBinding(interfaceClass, implementation);
		bindings.add(binding);
		return binding;
	}

	/**
	 * Binds under the id that the class's {@link IoCBindingID} names.
	 */
	public <I> IoCBinding bindWithAnnotationID(Class<I> interfaceClass, Class<? extends I> implementation) {
		return bind(interfaceClass, implementation).withId(implementation.getAnnotation(IoCBindingID.class).value());
	}

	public List<IoCBinding> getBindings() {
		return bindings;
	}
}
