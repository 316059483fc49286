/*
 * Signals a lookup of an unknown flow action; the message is the action ID, a colon and a fixed
 * text, and no descriptor is attached.
 */
package pt.bratevex.dif.rules.exceptions.flow;

public class FlowActionDoesNotExistException
	extends FlowActionException {

	private final static String FLOW_ACTION_DOES_NOT_EXIST = "No flow action exists for this name";
	
	private static final long serialVersionUID = 1L;

    public FlowActionDoesNotExistException(String flowActionID) {
        super(null, flowActionID + ": " + FLOW_ACTION_DOES_NOT_EXIST);
    }
	
}
