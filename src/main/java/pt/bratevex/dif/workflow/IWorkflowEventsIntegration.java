/*
 * Empty interface with no members; it names the workflow events integration type.
 */
package pt.bratevex.dif.workflow;

public interface IWorkflowEventsIntegration {
	
}
