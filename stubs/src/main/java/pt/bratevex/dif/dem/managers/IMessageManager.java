package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Stand-in for the framework's message manager.
 */
public interface IMessageManager {

	MessageList getMessageList(Class<?> clazz);

	MessageList getMessageList(IStage stage);
}
