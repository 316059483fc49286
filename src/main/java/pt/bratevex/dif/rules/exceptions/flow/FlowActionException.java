/*
 * Checked exception for flow action failures that keeps the flow action descriptor, possibly null,
 * beside the message and cause; each constructor hands the message or cause to Exception before
 * storing the descriptor.
 */
package pt.bratevex.dif.rules.exceptions.flow;

import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;

public class FlowActionException extends Exception {

	private static final long serialVersionUID = 1L;

	private FlowActionDescriptor flowAction;

	public FlowActionException(FlowActionDescriptor flowAction, String reason) {
		super(reason);
		this.flowAction = flowAction;
	}

	public FlowActionException(FlowActionDescriptor flowAction, String reason, Throwable exception) {
		super(reason, exception);
		this.flowAction = flowAction;
	}

	public FlowActionException(FlowActionDescriptor flowAction, Throwable exception) {
		super(exception);
		this.flowAction = flowAction;
	}

	public FlowActionDescriptor getFlowAction() {
		return flowAction;
	}

	
}
