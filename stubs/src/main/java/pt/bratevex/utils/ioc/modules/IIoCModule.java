package pt.bratevex.utils.ioc.modules;

/**
 * Stand-in for the utility library's IoC module: a module adds its bindings to the binder. The
 * registry finds the modules through java.util.ServiceLoader.
 */
public interface IIoCModule {

	void configure(IoCBinder binder);
}
