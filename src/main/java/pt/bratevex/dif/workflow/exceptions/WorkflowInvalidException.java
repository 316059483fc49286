/*
 * Workflow exception carrying only a reason message, passed unchanged to WorkflowException.
 */
package pt.bratevex.dif.workflow.exceptions;

public class WorkflowInvalidException extends WorkflowException {

    private static final long serialVersionUID = -970241784197712701L;
	
	public WorkflowInvalidException (String reason) {
		super(reason);
	}

}
