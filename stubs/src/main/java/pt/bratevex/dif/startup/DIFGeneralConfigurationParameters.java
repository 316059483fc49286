package pt.bratevex.dif.startup;

/**
 * Stand-in for the framework's general configuration: the default language is "en" and the
 * translation language "pt".
 */
public class DIFGeneralConfigurationParameters {

	private static final DIFGeneralConfigurationParameters instance = new DIFGeneralConfigurationParameters();

	public static DIFGeneralConfigurationParameters getInstance() {
		return instance;
	}

	public String getDefaultLanguage() {
		return "en";
	}

	public String getTranslationLanguage() {
		return "pt";
	}
}
