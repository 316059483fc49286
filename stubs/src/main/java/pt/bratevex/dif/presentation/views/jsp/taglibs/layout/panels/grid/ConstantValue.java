package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;

/**
 * Stand-in for the framework's grid field that shows the same value for every record.
 */
public class ConstantValue implements ICalcField {

	private final String value;

	public ConstantValue(String value) {
		this.value = value;
	}

	public List<IDocumentContribution> getContributions() {
		return null;
	}

	public String getValue(Object object) {
		return value;
	}
}
