package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;

/**
 * Stand-in for the framework's grid field that decodes a record's property through a map.
 */
public class Decode implements ICalcField {

	private final Map<String, String> decodeMap;

	private final String field;

	public Decode(String field, Map<String, String> decodeMap) {
		this.field = field;
		this.decodeMap = decodeMap;
	}

	public List<IDocumentContribution> getContributions() {
		return null;
	}

	public String getValue(Object object) {
		try {
			return decodeMap.get(String.valueOf(PropertyUtils.getProperty(object, field)));
		} catch (Exception e) {
			throw new IllegalArgumentException(field, e);
		}
	}
}
