package pt.bratevex.utils.ioc.modules;

/**
 * Stand-in for the utility library's IoC binding: an implementation class bound under an interface,
 * with an optional id, as a singleton or not.
 */
public class IoCBinding {

	private String id;

	private final Class<?> implementation;

	private final Class<?> interfaceClass;

	private boolean singleton;

	IoCBinding(Class<?> interfaceClass, Class<?> implementation) {
		this.interfaceClass = interfaceClass;
		this.implementation = implementation;
	}

	public IoCBinding asSingleton() {
		this.singleton = true;
		return this;
	}

	public String getId() {
		return id;
	}

	public Class<?> getImplementation() {
		return implementation;
	}

	public Class<?> getInterface() {
		return interfaceClass;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public IoCBinding withId(String id) {
		this.id = id;
		return this;
	}
}
