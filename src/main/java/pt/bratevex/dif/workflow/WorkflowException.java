/*
 * A DIFException for workflow errors; each constructor passes a cause, a reason or both straight
 * to DIFException.
 */
package pt.bratevex.dif.workflow;

import pt.bratevex.dif.exception.DIFException;

public class WorkflowException extends DIFException {

    private static final long serialVersionUID = 5076761230908952030L;

    public WorkflowException(Exception e) {
        super(e);
    }

    public WorkflowException(String reason) {
        super(reason);
    }

    public WorkflowException(String reason, Exception e) {
        super(reason, e);
    }

}
