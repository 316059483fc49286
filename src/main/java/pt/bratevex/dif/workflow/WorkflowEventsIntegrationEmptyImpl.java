package pt.bratevex.dif.workflow;

/**
 * Empty implementation of {@link IWorkflowEventsIntegration}.
 * @see IWorkflowEventsIntegration
 *
 */
public class WorkflowEventsIntegrationEmptyImpl implements IWorkflowEventsIntegration {
	
}
