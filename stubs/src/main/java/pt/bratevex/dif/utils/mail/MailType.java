package pt.bratevex.dif.utils.mail;

/**
 * Stand-in for the framework's mail body types.
 */
public enum MailType {
	HTML, TEXT
}
