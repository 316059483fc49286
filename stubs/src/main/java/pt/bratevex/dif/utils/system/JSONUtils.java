package pt.bratevex.dif.utils.system;

/**
 * Stand-in for the framework's other JSON helpers: the same as the HTTP ones.
 */
public class JSONUtils extends pt.bratevex.dif.utils.http.JSONUtils {

}
