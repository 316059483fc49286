/*
 * Test double acting as the conversation render and as both interceptors: the nested Module binds
 * this class to all three interfaces as singletons, and the static lists collect what the
 * interceptor callbacks receive so tests can assert on them after clearing them in their setUp.
 */
package pt.bratevex.dif.conversation;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.filebundle.IFileBundleInterceptor;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * The tests' conversation render (messages starting with "shout:" are rendered in upper case) and
 * the interceptors that record what they are told, bound by the module below.
 */
public class RecordingConversationHooks implements IConversationRender, IConversationInterceptor, IFileBundleInterceptor {

	public static class Module implements IIoCModule {

		public void configure(IoCBinder binder) {
			binder.bind(IConversationRender.class, RecordingConversationHooks.class).asSingleton();
			binder.bind(IConversationInterceptor.class, RecordingConversationHooks.class).asSingleton();
			binder.bind(IFileBundleInterceptor.class, RecordingConversationHooks.class).asSingleton();
		}
	}

	/**
	 * Static, so records land in one list whichever bound instance is called; each entry is
	 * conversation ID, type and text joined by colons, e.g. 12:INFO:hello.
	 */
	public static final List<String> messages = new ArrayList<String>();

	public static final List<Long> uploads = new ArrayList<Long>();

	/**
	 * Assumes the shout: prefix that isProcessMessage checks; "shout:hi" in "pt" gives "HI (pt)".
	 */
	public String getParsedMessage(String message, String language) {
		return message.substring("shout:".length()).toUpperCase() + " (" + language + ")";
	}

	public boolean isProcessMessage(String message) {
		return message != null && message.startsWith("shout:");
	}

	@Override
	public void onAddMessage(IDIFContext context, Long conversationID, MessageType messageType, String message, String details, String userBusinessID,
			String userBusinessDescription) {
		messages.add(conversationID + ":" + messageType + ":" + message);
	}

	@Override
	public void onFileUpload(IDIFContext context, FileBundleInstanceFile fileBundleInstanceFile) {
		uploads.add(fileBundleInstanceFile.getDocumentId());
	}
}
