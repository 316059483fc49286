/*
 * Exercises the conversation manager singleton with a session holding a logged-in user: adding
 * normal, private, system and back-dated messages, how closing and reopening gate new messages,
 * which messages reach the recording interceptor, render handling, and per-session conversation
 * access lists. setUp clears the static record list of RecordingConversationHooks, the bound
 * render and interceptor, before each test.
 */
package pt.bratevex.dif.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.controller.objects.DIFSession;
import pt.bratevex.dif.controller.objects.DIFUserInSession;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.dem.managers.impl.model.data.Conversation;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;

public class ConversationManagerTest {

	private DIFContext context;

	private ConversationManager manager;

	private DIFSession session;

	@Before
	public void setUp() throws Exception {
		manager = ConversationManager.getInstance();
		// The user ID and name set here are what messages added with this context are expected to
		// carry.
		DIFUserImpl user = new DIFUserImpl();
		user.setID("ana");
		user.setName("Ana Silva");
		session = new DIFSession();
		session.setUser(new DIFUserInSession(user, "secret"));
		context = new DIFContext(session);
		RecordingConversationHooks.messages.clear();
	}

	@Test
	public void messagesOfAnOpenConversation() throws Exception {
		Conversation conversation = manager.createInstance();
		Long id = conversation.getId();
		assertTrue(manager.isOpen(id));

		// The type is stored as its initial character, and the author ID and description come from
		// the session user.
		ConversationMessage message = manager.addMessage(context, id, MessageType.INFO, "hello", "olá", "d", "d-pt", null, null);
		assertEquals(Character.valueOf('I'), message.getMessageType());
		assertEquals("ana", message.getUserId());
		assertEquals("Ana Silva", message.getUserDescription());
		assertEquals(id, message.getConversationId());
		assertFalse(message.isIsPrivate());

		// The business description passed in is stored as the author description instead of the
		// user's name; the document ID and ACL string are kept as given.
		message = manager.addPrivateMessageWithDocument(context, id, MessageType.WARN, "private", null, null, null, "B1", "Business", 7L, "g1;g2");
		assertTrue(message.isIsPrivate());
		assertEquals("g1;g2", message.getMessageAcl());
		assertEquals(Long.valueOf(7), message.getDocumentId());
		assertEquals("Business", message.getUserDescription());

		// System messages need no context and carry no user ID.
		message = manager.addSystemMessage(null, id, MessageType.OK, "system", null, null, null);
		assertTrue(message.isIsSystemMessage());
		assertNull(message.getUserId());

		Date old = new Date(1000000L);
		// The given creation date is kept instead of the current time, and a null type stays null.
		message = manager.addOldMessage(context, id, null, "old", null, null, null, null, null, false, false, null, null, old);
		assertEquals(old.getTime(), message.getCreationDate().getTime());
		assertNull(message.getMessageType());

		// Only three entries: the back-dated message is stored but does not reach the interceptor.
		assertEquals(List.of(id + ":INFO:hello", id + ":WARN:private", id + ":OK:system"), RecordingConversationHooks.messages);
		// All four messages are stored under this conversation, the old one included.
		assertEquals(4, ConversationMessage.getDataSetInstance().query().equals(ConversationMessage.FK().conversation().ID(), id.toString()).count());

		conversation = manager.close(conversation);
		assertFalse(Conversation.getInstance(id).isIsOpen());
		// Adding to a closed conversation throws instead of storing the message.
		try {
			manager.addMessage(context, id, MessageType.INFO, "late", null, null, null, null, null);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("The conversation is closed", e.getMessage());
		}
		manager.reopen(conversation);
		manager.addMessage(context, id, MessageType.INFO, "again", null, null, null, null, null);
		assertEquals(5, ConversationMessage.getDataSetInstance().query().equals(ConversationMessage.FK().conversation().ID(), id.toString()).count());
	}

	@Test
	public void renderedMessagesAreParsedAndNotNotified() throws Exception {
		Long id = manager.createInstance().getId();
		manager.addMessage(context, id, MessageType.INFO, "shout:hi", null, null, null, null, null);

		// A message the render accepts by its shout: prefix is not passed to the interceptor.
		assertTrue(RecordingConversationHooks.messages.isEmpty());
		assertEquals("HI (pt)", manager.getParsedMessage("shout:hi", "pt"));
		// Text the render does not accept comes back unchanged.
		assertEquals("plain", manager.getParsedMessage("plain", "pt"));
	}

	@Test
	public void sessionAccessLists() {
		manager.authorizeConversationMessages(session, 42L);
		assertTrue(manager.canAccessMessages(session, 42L));
		// Authorizing messages does not grant seeing all messages, and covers only the given
		// conversation ID.
		assertFalse(manager.canSeeAllMessages(session, 42L));
		assertFalse(manager.canAccessMessages(session, 43L));

		manager.authorizeConversationAllMessages(session, 43L);
		assertTrue(manager.canSeeAllMessages(session, 43L));

		DIFSession anonymous = new DIFSession();
		manager.authorizeConversationMessages(anonymous, 42L);
		// A session without a user gets no access even after being authorized.
		assertFalse(manager.canAccessMessages(anonymous, 42L));

		manager.setUserACLInSession(session, "g1", "g2");
		assertEquals(List.of("g1", "g2"), manager.getUserACLInSession(session));
	}
}
