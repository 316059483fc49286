package pt.bratevex.dif.conversation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.controller.objects.DIFUserInSession;
import pt.bratevex.dif.dem.managers.impl.model.data.Conversation;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.StringUtils;

/**
 * This class is responsible to make operations with the Conversation and
 * ConversationMessage tables. This class creates,close and opens conversations,
 * and adds messages.
 * 
 * 
 */
public class ConversationManager {

	/**
	 * Constant meaning that user can access all messages
	 */
	private static final String AUTHORIZED_CONVERSATION_ALL_MESSAGES = "AuthorizedConversationMessagesInSessionAllMessages";

	/**
	 * Constant meaning that user can access a message
	 */
	private static final String AUTHORIZED_CONVERSATION_MESSAGES = "AuthorizedConversationMessagesInSession";

	/**
	 * Constant meaning that user can filter by this ACL
	 */
	private static final String CONVERSATION_USER_ACL_TO_FILTER = "CONVERSATION_USER_ACL_TO_FILTER";

	/**
	 * Instance of the class ConversationManager
	 */
	private static ConversationManager instance = null;

	/**
	 * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
	 * build two managers.
	 */
	public synchronized static ConversationManager getInstance() throws DataSetException {
		if (instance == null) {
			instance = new ConversationManager();
		}

		return instance;
	}

	/**
	 * Adds a message to a conversation.
	 * 
	 * @return ConversationMessage added
	 * @param conversationID
	 *            Conversation id.
	 * @param messageType
	 *            Message type.
	 * @param message
	 *            Message.
	 * @param messageTranslation
	 *            Message translation
	 * @param details
	 *            Details.
	 * @param detailsTranslation
	 *            Details translation.
	 * @param userBusinessID
	 *            User business ID.
	 * @param userBusinessDescription
	 *            User business description.
	 * @throws DataSetException
	 */
	public ConversationMessage addMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation, String userBusinessID, String userBusinessDescription) throws DataSetException {
		// Same as addMessageWithDocument with no document attached.
		return addMessageWithDocument(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, userBusinessID, userBusinessDescription,
		    null);
	}

	public ConversationMessage addMessageWithDocument(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation, String userBusinessID, String userBusinessDescription, Long documentID) throws DataSetException {
		// Public, non-system message with no ACL; goes through the same open check and
		// notification path as every other add.
		return privateAddMessage(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, userBusinessID, userBusinessDescription, false, false,
		    documentID, null);
	}

	/**
	 * Inserts a message with a caller-supplied creation date. Unlike privateAddMessage it neither
	 * consults the renders nor notifies interceptors.
	 */
	public ConversationMessage addOldMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation,

	    String userBusinessID, String userBusinessDescription, boolean isPrivate, boolean isSystem, Long documentID, String aclList, Date messageDate) throws DataSetException {

		ConversationMessage conversationMessage = new ConversationMessage();

		// With no context, the system context supplies the session whose user is recorded on the
		// message.
		if (context == null) {
			context = DIFContext.getSystemContext(true);
		}

		DIFUserInSession user = context.getSession().getUser();

		// A closed conversation rejects the message with UnsupportedOperationException and nothing
		// is inserted.
		if (isOpen(conversationID)) {
			conversationMessage.setConversationProxyFromId(conversationID);
			// messageDate is dereferenced here, so it must be non-null.
			conversationMessage.setCreationDate(new Timestamp(messageDate.getTime()));
			// messageType is optional here; when null the message type column is left unset.
			if (messageType != null) {
				conversationMessage.setMessageType(messageType.getId());
			}
			conversationMessage.setMessage(message);
			conversationMessage.setMessageTranslation(messageTranslation);
			conversationMessage.setDetails(details);
			conversationMessage.setDetailsTranslation(detailsTranslation);
			conversationMessage.setIsPrivate(isPrivate);
			conversationMessage.setIsSystemMessage(isSystem);

			conversationMessage.setMessageAcl(aclList);

			// With no session user, the user id stays unset and the description comes only from
			// userBusinessDescription, which may itself be null.
			if (user != null) {
				conversationMessage.setUserId(user.getID());
				// The business description wins; the user's name is used only when it is null.
				conversationMessage.setUserDescription(StringUtils.nvl(userBusinessDescription, user.getName()));
			} else {
				conversationMessage.setUserDescription(userBusinessDescription);

			}

			conversationMessage.setUserBusinessId(userBusinessID);
			conversationMessage.setDocumentId(documentID);

			// The instance returned by insert is what callers receive, not the object built above.
			conversationMessage = ConversationMessage.getDataSetInstance().insert(conversationMessage);

			return conversationMessage;
		}

		throw new UnsupportedOperationException("The conversation is closed");
	}

	/**
	 * @param conversationID
	 *            Conversation id.
	 * @param messageType
	 *            Message type.
	 * @param message
	 *            Message.
	 * @param messageTranslation
	 *            Message translation
	 * @param details
	 *            Details.
	 * @param detailsTranslation
	 *            Details translation.
	 * @param userBusinessID
	 *            User business ID.
	 * @param userBusinessDescription
	 *            User business description.
	 * @param aclList
	 *            Access list. This is a list splited by ';' or a single value without ';'
	 */
	public ConversationMessage addPrivateMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation, String userBusinessID, String userBusinessDescription, String aclList) throws DataSetException {
		return addPrivateMessageWithDocument(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, userBusinessID, userBusinessDescription,
		    null, aclList);
	}

	public ConversationMessage addPrivateMessageWithDocument(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation,
	    String details, String detailsTranslation, String userBusinessID, String userBusinessDescription, Long documentID, String aclList) throws DataSetException {
		// Only private messages carry an ACL. It is stored as the raw string, either one value or
		// several joined by ';', and is never split here.
		return privateAddMessage(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, userBusinessID, userBusinessDescription, true, false,
		    documentID, aclList);
	}

	/**
	 * Adds a message, not associated with a user
	 * 
	 * @param conversationID
	 *            Conversation id.
	 * @param messageType
	 *            Message type.
	 * @param message
	 *            Message.
	 * @param messageTranslation
	 *            Message translation
	 * @param details
	 *            Details.
	 * @param detailsTranslation
	 *            Details translation.
	 * @throws DataSetException
	 */
	public ConversationMessage addSystemMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation) throws DataSetException {
		return addSystemMessageWithDocument(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, null);
	}

	public ConversationMessage addSystemMessageWithDocument(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation, Long documentID) throws DataSetException {
		// Business id and description are always null for system messages, but a session user on
		// the context is still recorded.
		return privateAddMessage(context, conversationID, messageType, message, messageTranslation, details, detailsTranslation, null, null, false, true, documentID, null);
	}

	/**
	 * Adds conversation id that user can access to list
	 * 
	 * @param session
	 *            session.
	 * @param conversationID
	 *            Conversation id.
	 */
	public void authorizeConversationAllMessages(IDIFSession session, Long conversationID) {
		innerAuthorizeConversation(AUTHORIZED_CONVERSATION_ALL_MESSAGES, session, conversationID);
	}

	/**
	 * Adds conversation id that user can access to list
	 * 
	 * @param session
	 *            session.
	 * @param conversationID
	 *            Conversation id.
	 */
	public void authorizeConversationMessages(IDIFSession session, Long conversationID) {
		innerAuthorizeConversation(AUTHORIZED_CONVERSATION_MESSAGES, session, conversationID);
	}

	/**
	 * Verifies if user can access conversation messages
	 * 
	 * @param session
	 *            session
	 * @param conversationID
	 *            Conversation id
	 * @return true if user can access, false otherwise.
	 */
	public boolean canAccessMessages(IDIFSession session, Long conversationID) {
		return innerIsConversationAuthorized(AUTHORIZED_CONVERSATION_MESSAGES, session, conversationID);
	}

	/**
	 * Verifies if conversation can be closed
	 * 
	 * @param conversation
	 *            conversation
	 * @return true if can close, false otherwise
	 */
	public boolean canClose(Conversation conversation) {
		return conversation.isIsOpen();
	}

	/**
	 * Verifies if conversation can be reopened
	 * 
	 * @param conversation
	 *            conversation
	 * @return true if can reopen, false otherwise
	 */
	public boolean canReopen(Conversation conversation) {
		return !conversation.isIsOpen();
	}

	/**
	 * Verifies if user can see the conversation private messages
	 * 
	 * @param session
	 *            session
	 * @param conversationID
	 *            Conversation id
	 * @return true if user can access, false otherwise.
	 */
	public boolean canSeeAllMessages(IDIFSession session, Long conversationID) {
		return innerIsConversationAuthorized(AUTHORIZED_CONVERSATION_ALL_MESSAGES, session, conversationID);
	}

	/**
	 * Closes a conversation.
	 * 
	 * @param conversation
	 *            Conversation
	 * @return Closed conversation
	 * @throws DataSetException
	 */
	public Conversation close(Conversation conversation) throws DataSetException {
		// Closing an already closed conversation returns it unchanged without an update.
		if (canClose(conversation)) {
			conversation.setIsOpen(false);
			conversation.setCloseDate(new Timestamp(new Date().getTime()));
			conversation = Conversation.getDataSetInstance().update(conversation);
		}
		return conversation;
	}

	/**
	 * Creates a conversation
	 * 
	 * @return created conversation
	 * @throws DataSetException
	 */
	public Conversation createInstance() throws DataSetException {
		// New conversations start open, stamped with the current time, and with no close date.
		Conversation conversation = new Conversation();
		conversation.setIsOpen(true);
		conversation.setCreationDate(new Timestamp(new Date().getTime()));
		conversation.setCloseDate(null);
		conversation = Conversation.getDataSetInstance().insert(conversation);
		return conversation;
	}

	/**
	 * Every render that claims the message is applied in registry order, and each one receives the
	 * previous render's output.
	 */
	public String getParsedMessage(String message, String language) {
		List<IConversationRender> conversationRenders = DIFIoCRegistry.getRegistry().getImplementations(IConversationRender.class);
		for (IConversationRender render : conversationRenders) {
			if (render.isProcessMessage(message)) {
				message = render.getParsedMessage(message, language);
			}
		}

		return message;
	}

	/**
	 * Gets the user ACL list in session
	 * 
	 * @param session
	 *            session
	 * @return List of ACL's.
	 */
	public List<String> getUserACLInSession(IDIFSession session) {
		return (List<String>) session.getAttribute(CONVERSATION_USER_ACL_TO_FILTER);
	}

	/**
	 * Adds conversation id that user can access to list
	 * 
	 * @param session
	 *            session.
	 * @param listID
	 *            User can or can not access
	 * @param conversationID
	 *            Conversation id.
	 */
	private void innerAuthorizeConversation(String listID, IDIFSession session, Long conversationID) {
		// Anonymous sessions and null ids are ignored silently, so nothing is granted.
		if (session.isLogged() && conversationID != null) {
			// The list is created on first use and later changed in place inside the session
			// attribute.
			if (session.getAttribute(listID) == null) {
				session.addAttribute(listID, new ArrayList<String>());
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> authorizedList = (ArrayList<String>) session.getAttribute(listID);

			// Entries are "userID:conversationID", e.g. user u1 and conversation 42 give "u1:42".
			// A different user logged into the same session therefore does not match. Existing
			// entries are not added twice.
			if (!authorizedList.contains(session.getUser().getID() + ":" + conversationID.toString())) {
				authorizedList.add(session.getUser().getID() + ":" + conversationID.toString());
			}
		}
	}

	/**
	 * Verifies if the user can access a conversation
	 * 
	 * @param listID
	 *            Whether you have to check if user can access conversation messages or user can see all messages
	 * @param session
	 *            session
	 * @param conversationID
	 *            Conversation id.
	 * @return true if user can access, false otherwise.
	 */
	public boolean innerIsConversationAuthorized(String listID, IDIFSession session, Long conversationID) {
		// False for anonymous sessions, a null id, or a list that was never created. The two lists
		// are independent, so a grant for all messages does not grant the other check.
		if (session.isLogged() && conversationID != null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> authorizedList = (ArrayList<String>) session.getAttribute(listID);

			if (authorizedList == null) {
				return false;
			}

			return authorizedList.contains(session.getUser().getID() + ":" + conversationID.toString());
		}

		return false;
	}

	/**
	 * Returns if conversation is open or not.
	 * 
	 * @param conversationID
	 *            conversation id
	 * @return true if conversation is open
	 */
	public boolean isOpen(Long conversationID) {
		// Loads the conversation on every call; both add paths check this before inserting.
		return Conversation.getInstance(conversationID).isIsOpen();
	}

	/**
	 * @param conversationID
	 *            Conversation id.
	 * @param messageType
	 *            Message type.
	 * @param message
	 *            Message.
	 * @param messageTranslation
	 *            Message translation.
	 * @param details
	 *            Details.
	 * @param detailsTranslation
	 *            Details translation
	 * @param userBusinessID
	 *            User business id.
	 * @param userBusinessDescription
	 *            User business description.
	 * @param isPrivate
	 *            Whether the message is private or not.
	 * @param isSystem
	 *            Whether the message is system message or user message.
	 * @param aclList
	 *            ACL list. This is a list splited by ';' or a single value without ';'
	 * @throws DataSetException
	 */
	private ConversationMessage privateAddMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String messageTranslation, String details,
	    String detailsTranslation,

	    String userBusinessID, String userBusinessDescription, boolean isPrivate, boolean isSystem, Long documentID, String aclList) throws DataSetException {

		ConversationMessage conversationMessage = new ConversationMessage();

		if (context == null) {
			context = DIFContext.getSystemContext(true);
		}

		DIFUserInSession user = context.getSession().getUser();

		// messageType is dereferenced without a check on this path, so callers must pass one.
		if (isOpen(conversationID)) {
			conversationMessage.setConversationProxyFromId(conversationID);
			conversationMessage.setCreationDate(new Timestamp(new Date().getTime()));
			conversationMessage.setMessageType(messageType.getId());
			conversationMessage.setMessage(message);
			conversationMessage.setMessageTranslation(messageTranslation);
			conversationMessage.setDetails(details);
			conversationMessage.setDetailsTranslation(detailsTranslation);
			conversationMessage.setIsPrivate(isPrivate);
			conversationMessage.setIsSystemMessage(isSystem);

			conversationMessage.setMessageAcl(aclList);

			if (user != null) {
				conversationMessage.setUserId(user.getID());
				conversationMessage.setUserDescription(StringUtils.nvl(userBusinessDescription, user.getName()));
			} else {
				conversationMessage.setUserDescription(userBusinessDescription);

			}

			conversationMessage.setUserBusinessId(userBusinessID);
			conversationMessage.setDocumentId(documentID);

			conversationMessage = ConversationMessage.getDataSetInstance().insert(conversationMessage);

			// Notification is sent only when no render claims the stored message; the loop stops
			// at the first render that does.
			boolean sendNotification = true;

			for (IConversationRender implementation : DIFIoCRegistry.getRegistry().getImplementations(IConversationRender.class)) {
				sendNotification = sendNotification && !implementation.isProcessMessage(conversationMessage.getMessage());
				if (!sendNotification) {
					break;
				}
			}

			if (sendNotification) {
				// Interceptors receive the arguments as passed, not the inserted entity.
				triggerMessageNotification(context, conversationID, messageType, message, details, userBusinessID, userBusinessDescription);
			}

			return conversationMessage;
		}

		throw new UnsupportedOperationException("The conversation is closed");
	}

	/**
	 * Reopens a conversation.
	 * 
	 * @param conversation
	 *            Conversation
	 * @return Reopened conversation.
	 * @throws DataSetException
	 */
	public Conversation reopen(Conversation conversation) throws DataSetException {
		// Reopening an already open conversation returns it unchanged without an update.
		if (canReopen(conversation)) {
			conversation.setIsOpen(true);
			conversation = Conversation.getDataSetInstance().update(conversation);
		}
		return conversation;
	}

	/**
	 * Sets the user ACL list in session
	 * 
	 * @param session
	 *            session
	 * @param aclList
	 *            ACL list
	 */
	public void setUserACLInSession(IDIFSession session, List<String> aclList) {
		session.addAttribute(CONVERSATION_USER_ACL_TO_FILTER, aclList);
	}
	
	/**
	 * Sets the user ACL list in session
	 * 
	 * @param session
	 *            session
	 * @param aclList
	 *            ACL list
	 */
	public void setUserACLInSession(IDIFSession session, String ... aclList) {
		// Arrays.asList yields a fixed-size list backed by the array, so the list later read back
		// from the session cannot grow or shrink.
		setUserACLInSession(session, Arrays.asList(aclList));
	}

	/**
	 * Trigger send notification to user(s) after a message is added
	 * 
	 * @param conversationID
	 *            Conversation id.
	 * @param messageType
	 *            Message type.
	 * @param message
	 *            Message.
	 * @param details
	 *            Details.
	 * @param userBusinessID
	 *            User business id.
	 * @param userBusinessDescription
	 *            User business description.
	 */
	public void triggerMessageNotification(IDIFContext context, Long conversationID, MessageType messageType, String message, String details, String userBusinessID,
	    String userBusinessDescription) {
		// Every registered interceptor is called in registry order. An exception from one
		// propagates and skips the rest.
		for (IConversationInterceptor implementation : DIFIoCRegistry.getRegistry().getImplementations(IConversationInterceptor.class)) {
			implementation.onAddMessage(context, conversationID, messageType, message, details, userBusinessID, userBusinessDescription);
		}
	}
}
