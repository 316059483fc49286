package pt.bratevex.dif.utils.http;

/**
 * Stand-in for the framework's HTTP helpers: the server's base URL is the setting "dif.baseURL"
 * (by default "http://localhost:8080/").
 */
public class HttpUtils {

	public static String getBaseURL() {
		return System.getProperty("dif.baseURL", "http://localhost:8080/");
	}
}
