package pt.bratevex.dif.conversation;

/**
 * Returning true from isProcessMessage both enables parsing and suppresses interceptor
 * notifications for that message.
 */
public interface IConversationRender {

	/**
	 * Converts the message, returning a sanitized/parsed variant
	 * @param message
	 * @param language
	 * @return
	 */
	String getParsedMessage(String message, String language);
	
	/**
	 * Checks if the message received (and any input related to it) should be processed or not
	 * @param message
	 * @return
	 */
	boolean isProcessMessage(String message);
}
