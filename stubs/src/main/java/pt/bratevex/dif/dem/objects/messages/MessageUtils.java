package pt.bratevex.dif.dem.objects.messages;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.utils.common.StringUtils;

/**
 * Stand-in for the framework's message helpers.
 */
public class MessageUtils {

	public static String getTranslation(IDIFContext context, String text, String translation) {
		return getTranslation(context == null ? null : context.getLanguage(), text, translation);
	}

	/**
	 * The translation in the translation language when there is one, otherwise the text.
	 */
	public static String getTranslation(String language, String text, String translation) {
		return DIFGeneralConfigurationParameters.getInstance().getTranslationLanguage().equals(language) && StringUtils.isNotBlank(translation) ? translation : text;
	}
}
