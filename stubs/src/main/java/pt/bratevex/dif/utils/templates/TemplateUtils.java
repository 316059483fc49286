package pt.bratevex.dif.utils.templates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stand-in for the framework's templates: "${name}" is replaced by the parameter of that name, and
 * "${a.b}" by the attribute b of the parameter a (a bean or a map). A template file is a class path
 * resource, "path_LANG.ext" taken before "path.ext".
 */
public class TemplateUtils {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}$]+)\\}");

	/**
	 * The template file's content with its variables replaced, or null when there is no such file.
	 */
	public static String getTemplateContentFromObjects(String templatePath, String language, Map<String, Object> params) throws IOException {
		if (templatePath == null) {
			return null;
		}
		String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
		int extension = path.lastIndexOf('.');
		String languagePath = extension < 0 ? path + "_" + language : path.substring(0, extension) + "_" + language + path.substring(extension);
		for (String candidate : new String[] {languagePath, path}) {
			try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(candidate)) {
				if (stream != null) {
					return parseTemplateLineWithStringFromObjects(new String(stream.readAllBytes(), StandardCharsets.UTF_8), params);
				}
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	public static String parseTemplateLine(String line, Map<String, String> params) {
		return replace(line, params, false);
	}

	public static String parseTemplateLineWithStringFromObjects(String line, Map<String, Object> params) {
		return replace(line, params, false);
	}

	/**
	 * With keepUnknown, a variable with no value is left as it is; otherwise it becomes empty.
	 */
	public static String parseTemplateLineWithStringFromObjects(String line, Map<String, Object> params, boolean keepUnknown) {
		return replace(line, params, keepUnknown);
	}

	private static String replace(String line, Map<String, ?> params, boolean keepUnknown) {
		if (line == null) {
			return null;
		}
		Matcher matcher = VARIABLE.matcher(line);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String[] path = matcher.group(1).trim().split("\\.", 2);
			Object value = params.get(path[0]);
			try {
				if (value != null && path.length > 1) {
					value = value instanceof Map ? ((Map<?, ?>) value).get(path[1]) : PropertyUtils.getProperty(value, path[1]);
				}
			} catch (Exception e) {
				value = null;
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value.toString() : keepUnknown ? matcher.group() : ""));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
