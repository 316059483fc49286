package pt.bratevex.dif.persistentactions.pool.mail;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailAction;

/**
 * Stand-in for the framework's pool of mails to send. A mail server is not rebuilt: the pool keeps
 * and logs the mails handed to it.
 */
public class MailPersistentPool {

	private static final MailPersistentPool pool = new MailPersistentPool();

	public static MailPersistentPool getPool() {
		return pool;
	}

	private final List<MailAction> actions = new ArrayList<MailAction>();

	public synchronized void addAction(MailAction mail) {
		DIFLogger.getLogger().info("Mail queued: " + mail);
		actions.add(mail);
	}

	public synchronized List<MailAction> getActions() {
		return new ArrayList<MailAction>(actions);
	}
}
