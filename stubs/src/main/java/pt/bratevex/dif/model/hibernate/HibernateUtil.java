package pt.bratevex.dif.model.hibernate;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;

/**
 * Stand-in for the framework's Hibernate helpers.
 */
public class HibernateUtil {

	/**
	 * The object behind a lazy proxy: loaded through the proxy's session while it has one,
	 * otherwise read by its ID in the current transaction. Any other object is returned as it is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getOrLazyLoad(T object) {
		if (!(object instanceof HibernateProxy)) {
			return object;
		}
		final LazyInitializer initializer = ((HibernateProxy) object).getHibernateLazyInitializer();
		if (!initializer.isUninitialized() || initializer.getSession() != null && initializer.getSession().isOpen()) {
			return (T) initializer.getImplementation();
		}
		try {
			return (T) DIFRepositoryFactory.executeTaskSameTransaction(beans -> DIFRepositoryFactory.getSession().get(initializer.getEntityName(), initializer.getIdentifier()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T getOrLazyLoad(Object object, Class<T> clazz) {
		return clazz.cast(getOrLazyLoad(object));
	}
}
