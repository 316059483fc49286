package pt.bratevex.utils.config;

import java.lang.reflect.Method;

import pt.bratevex.utils.config.annotations.ConfigDefault;

/**
 * Stand-in for the utility library's configurations: a configuration bean is made and each
 * property whose getter has a {@link ConfigDefault} is set to that value.
 */
public class ConfigurationsImpl implements IConfigurations {

	public <T> T readConfiguration(Class<T> clazz) throws ConfigurationException {
		try {
			T configuration = clazz.getDeclaredConstructor().newInstance();
			for (Method getter : clazz.getMethods()) {
				ConfigDefault value = getter.getAnnotation(ConfigDefault.class);
				if (value != null) {
					Class<?> type = getter.getReturnType();
					Method setter = clazz.getMethod("set" + getter.getName().replaceFirst("^(get|is)", ""), type);
					setter.invoke(configuration, type == Boolean.class || type == boolean.class ? Boolean.valueOf(value.value())
							: type == Long.class ? Long.valueOf(value.value()) : type == Integer.class ? Integer.valueOf(value.value()) : value.value());
				}
			}
			return configuration;
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}
}
