/*
 * Exception for a failed attempt to create a workflow instance for a business ID. It builds its
 * message from the workflow, the execution context and the business ID, and keeps all three for
 * callers through getters.
 */
package pt.bratevex.dif.workflow.exceptions;

import pt.bratevex.dif.workflow.IWorkflow;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;

public class WorkflowCanNotCreateInstanceException extends WorkflowException {

    private final String                 businessID;
    private final IWorkflow              workflow;
    private final WorkflowExecutionContext workflowContext;

    public WorkflowCanNotCreateInstanceException(IWorkflow workflow,
    		WorkflowExecutionContext workflowContext,
    		String businessID) {

        // The user is named only when the context has one. For example, with no user, workflow
        // "Order" and business ID "42", the message is: Cannot create an instance of "Order" for
        // businessID "42". Both workflow and workflowContext are dereferenced here, so neither may
        // be null.
        super((workflowContext.getUser() == null ? "Cannot" : "User \"" + workflowContext.getUserID() + "\" cannot") + 
        		" create an instance of \"" + workflow.getName() + "\" for businessID \"" + businessID + "\"");

        this.workflow = workflow;
        this.workflowContext = workflowContext;
        this.businessID = businessID;
    }

    public String getBusinessID() {
        return this.businessID;
    }

    public IWorkflow getWorkflow() {
        return this.workflow;
    }

    public WorkflowExecutionContext getWorkflowContext() {
        return this.workflowContext;
    }
}
