package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Stand-in for the framework's message manager: reads the messages file beside a class.
 */
public class MessageManagerImpl implements IMessageManager {

	public MessageList getMessageList(Class<?> clazz) {
		return new MessageList(clazz);
	}

	public MessageList getMessageList(IStage stage) {
		return new MessageList(stage.getClass());
	}
}
