package pt.bratevex.dif.model.hibernate;

import org.hibernate.proxy.HibernateProxy;

/**
 * Stand-in for the framework's Hibernate helpers.
 */
public class HibernateUtil {

	/**
	 * The object behind a lazy proxy, loaded if it was not; any other object as it is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getOrLazyLoad(T object) {
		if (object instanceof HibernateProxy) {
			return (T) ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
		}
		return object;
	}

	public static <T> T getOrLazyLoad(Object object, Class<T> clazz) {
		return clazz.cast(getOrLazyLoad(object));
	}
}
