package pt.bratevex.dif.utils.mail;

import java.util.List;

import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

/**
 * Stand-in for the framework's mail to send: addresses, subject, body and attached documents.
 */
public class MailAction {

	private String addressBCC;

	private String addressTo;

	private String body;

	private List<DocumentRepositoryEntry> documentRepositoryEntries;

	private String subject;

	private MailType type;

	public String getAddressBCC() {
		return addressBCC;
	}

	public String getAddressTo() {
		return addressTo;
	}

	public String getBody() {
		return body;
	}

	public List<DocumentRepositoryEntry> getDocumentRepositoryEntries() {
		return documentRepositoryEntries;
	}

	public String getSubject() {
		return subject;
	}

	public MailType getType() {
		return type;
	}

	public void setAddressBCC(String addressBCC) {
		this.addressBCC = addressBCC;
	}

	public void setAddressTo(String addressTo) {
		this.addressTo = addressTo;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDocumentRepositoryEntries(List<DocumentRepositoryEntry> documentRepositoryEntries) {
		this.documentRepositoryEntries = documentRepositoryEntries;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setType(MailType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Mail to " + addressTo + (addressBCC != null ? " bcc " + addressBCC : "") + ": " + subject;
	}
}
