package pt.bratevex.dif.startup;

/**
 * Stand-in for the framework's startup configuration: developer mode is the system property
 * "dif.developerMode" (off by default).
 */
public class DIFStartupConfiguration {

	public static Boolean getDeveloperMode() {
		return Boolean.getBoolean("dif.developerMode");
	}
}
