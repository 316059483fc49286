package pt.bratevex.dif.dem.objects.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;

/**
 * Stand-in for the framework's message list: the messages file beside a class,
 * "Class.messages.properties" in the default language (en) and "Class.messages_LANG.properties" for
 * each other language, overlaying the default.
 */
public class MessageList {

	private static final String DEFAULT_LANGUAGE = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();

	private final Class<?> clazz;

	public MessageList(Class<?> clazz) {
		this.clazz = clazz;
	}

	public String getMessageDefaultLanguage(String key) {
		return getMessages(DEFAULT_LANGUAGE).get(key);
	}

	public String getMessageDefaultTranlation(String key) {
		return getMessages(DIFGeneralConfigurationParameters.getInstance().getTranslationLanguage()).get(key);
	}

	public Map<String, String> getMessages(String language) {
		Map<String, String> messages = new HashMap<String, String>();
		read(messages, clazz.getSimpleName() + ".messages.properties");
		if (language != null && !DEFAULT_LANGUAGE.equals(language)) {
			read(messages, clazz.getSimpleName() + ".messages_" + language + ".properties");
		}
		return messages;
	}

	private void read(Map<String, String> messages, String fileName) {
		try (InputStream stream = clazz.getResourceAsStream(fileName)) {
			if (stream != null) {
				Properties properties = new Properties();
				properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
				for (String key : properties.stringPropertyNames()) {
					messages.put(key, properties.getProperty(key));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(fileName, e);
		}
	}
}
