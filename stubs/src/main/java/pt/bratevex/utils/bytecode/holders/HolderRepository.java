package pt.bratevex.utils.bytecode.holders;

import javassist.ClassPool;
import javassist.LoaderClassPath;

/**
 * Stand-in for the utility library's holder repository: the javassist class pool that the class
 * holders share between initializeInternals and cleanUp.
 */
public class HolderRepository {

	private static ClassPool pool;

	public static synchronized void cleanUp() {
		pool = null;
	}

	static synchronized ClassPool getPool() {
		if (pool == null) {
			initializeInternals();
		}
		return pool;
	}

	public static ClassHolder newClass(String className) {
		return new ClassHolder(getPool().makeClass(className));
	}

	public static synchronized void initializeInternals() {
		pool = new ClassPool(true);
		pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
	}
}
