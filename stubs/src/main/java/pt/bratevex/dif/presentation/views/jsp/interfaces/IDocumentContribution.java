package pt.bratevex.dif.presentation.views.jsp.interfaces;

/**
 * Stand-in for the framework's page contribution (scripts and styles a component adds).
 */
public interface IDocumentContribution {

}
