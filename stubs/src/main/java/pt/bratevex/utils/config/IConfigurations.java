package pt.bratevex.utils.config;

/**
 * Stand-in for the utility library's configurations.
 */
public interface IConfigurations {

	<T> T readConfiguration(Class<T> clazz) throws ConfigurationException;
}
