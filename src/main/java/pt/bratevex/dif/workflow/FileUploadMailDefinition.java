/*
 * Holds the mail to send after a file upload, with recipients, subject, template and its
 * parameters; IWorkflow.getMailForNewFileUpload returns one of these, or null.
 */
package pt.bratevex.dif.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUploadMailDefinition {

	/**
	 * Starts as an empty list, so addresses can be appended without first calling the setter.
	 */
	private List<String> destinationEmails = new ArrayList<String>();
	private Map<String, Object> instanceParams;
	private String subject;
	private String template;

	public List<String> getDestinationEmails() {

		return destinationEmails;
	}

	public void setDestinationEmails(List<String> destinationEmails) {

		this.destinationEmails = destinationEmails;
	}

	public Map<String, Object> getInstanceParams() {
		return instanceParams;
	}

	public void setInstanceParams(Map<String, Object> instanceParams) {
		this.instanceParams = instanceParams;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
