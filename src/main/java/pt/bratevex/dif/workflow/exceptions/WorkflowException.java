/*
 * Base of the workflow exceptions, extending DIFException; each constructor passes its reason,
 * cause or both straight to the parent.
 */
package pt.bratevex.dif.workflow.exceptions;

import pt.bratevex.dif.exception.DIFException;

public class WorkflowException extends DIFException {

    private static final long serialVersionUID = 5076761230908952030L;

    public WorkflowException(Throwable exception) {
        super(exception);
    }

    public WorkflowException(String reason) {
        super(reason);
    }

    public WorkflowException(String reason, Exception exception) {
        super(reason, exception);
    }
}
