/*
 * Exception for a workflow lookup that finds nothing, with a message naming the business ID and
 * any versions given.
 */
package pt.bratevex.dif.workflow.exceptions;

public class WorkflowDoesNotExistException extends WorkflowException {

    private static final long serialVersionUID = 3394387951076067754L;
    public WorkflowDoesNotExistException(String businessID) {
        this(businessID, null, null);
    }
    
	public WorkflowDoesNotExistException(String businessID, Long businessVersion, Long version) {
        
		super(buildMessage(businessID, businessVersion, version));
        
	}

	private static String buildMessage(String businessID, Long businessVersion, Long version) {
		StringBuilder b = new StringBuilder();
		b.append("The workflow ");
		b.append(businessID);
		if (businessVersion != null) {
			b.append(" v" + businessVersion);
			// version is shown only after a businessVersion: ("X", 2L, 5L) gives "The workflow X
			// v2.5 does not exist", while ("X", null, 5L) leaves out both numbers.
			if (version != null) {
				b.append("."+version);
			}
		}
		b.append(" does not exist");
		return b.toString();
	}

}
