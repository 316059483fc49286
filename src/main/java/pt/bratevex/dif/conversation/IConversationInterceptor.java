/*
 * Hooks for conversation events that classes registered with DIFIoCRegistry can receive; each
 * method defaults to doing nothing, so an implementer overrides only what it needs.
 */
package pt.bratevex.dif.conversation;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.data.Conversation;

public interface IConversationInterceptor {

	/**
	 * ConversationManager calls this on every registered implementation after storing a message,
	 * unless a registered IConversationRender reports that it processes that message.
	 */
	default void onAddMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String details, String userBusinessID, String userBusinessDescription) {}

	default void onClose(Conversation conversation) {}

	default void onReopen(Conversation conversation) {}
	
}
