package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;

/**
 * Stand-in for the framework's grid calculated field: the value shown for a record.
 */
public interface ICalcField {

	List<IDocumentContribution> getContributions();

	String getValue(Object object);
}
