/*
 * Encodes workflow messages as the WF_MESSAGE prefix followed by a JSON object, and decodes them
 * into translated text. buildMessage writes the message ID and the string parameters into the
 * JSON. getMessage, which getParsedMessage also calls, strips the prefix, looks up the translation
 * for the language and fills in the parameters. Text without the prefix passes through unchanged.
 */
package pt.bratevex.dif.workflow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pt.bratevex.dif.conversation.IConversationRender;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * Builds workflow message ids and replaces them, through getMessage, with the
 * matching translated message.
 */
@IoCBindingID(value = "WorkflowMessages")
public class WorkflowMessages implements IConversationRender {

    public static final String ACTION_EXECUTED = "ACTION_EXECUTED";
    public static final String API_MESSAGE_PREFIX = "WF_MESSAGE";
    public static final String BUSINESS_OBJECT_NOT_FOUND = "BUSINESS_OBJECT_NOT_FOUND";
    public static final String CANNOT_EXECUTE_ACTION_CONDITION_FAILED = "CANNOT_EXECUTE_ACTION_CONDITION_FAILED";
    public static final String CANNOT_EXECUTE_ACTION_NO_ACCESS = "CANNOT_EXECUTE_ACTION_NO_ACCESS";
    public static final String CANNOT_EXECUTE_ACTION_WITHOUT_JUSTIFICATION = "CANNOT_EXECUTE_ACTION_WITHOUT_JUSTIFICATION";
    public static final String CREATED = "CREATED";
    public static final String NEW_STATE = "new";
    public static final String NO_MAILS_TO_SEND_TO = "NO_MAILS_TO_SEND_TO";
    public static final String OLD_STATE = "old";
    public static final String STATE_ACTION = "stateAction";
    public static final String STATE_CHANGE = "STATE_CHANGE";

    /**
     * Looked up from the IoC registry on the first prefixed message and then reused by every later
     * call.
     */
    static IMessageManager messageManager = null;
    
    static IService workflowsService = null;

    public static String buildMessage(String messageID, Map<String, String> params) {

        JSONObject messageObject = new JSONObject();

        // The message ID is put before the parameters, so a parameter named messageID would
        // overwrite it.
        messageObject.put("messageID", messageID);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {

                messageObject.put(entry.getKey(), entry.getValue());
            }
        }
        // For example, ID CREATED with parameter user=u1 gives WF_MESSAGE followed by a JSON
        // object that holds messageID CREATED and user u1; the order of keys inside the JSON is
        // not fixed.
        StringBuilder message = new StringBuilder(API_MESSAGE_PREFIX);

        message.append(messageObject.toString());

        return message.toString();
    }

    public static String getMessage(String message, String language) {

        if (!StringUtils.isBlank(message)) {

            if (message.startsWith(API_MESSAGE_PREFIX)) {

                if(workflowsService == null) {
                    workflowsService = DIFIoCRegistry.getRegistry().getImplementation(DEMManagerImpl.class).getService("workflowsservice");
                }
                
                if(messageManager == null) {
                    messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
                }
                
                // A bare prefix leaves an empty remainder, so "WF_MESSAGE" on its own is returned
                // as given.
                String messageParamsJSON = message.substring(API_MESSAGE_PREFIX.length());

                if (StringUtils.isNotBlank(messageParamsJSON)) {

                    JSONObject messageParamsJSONObj = new JSONObject(messageParamsJSON);
                    // getString throws when the JSON has no messageID, while a blank ID skips
                    // translation and returns the raw message.
                    String messageID = messageParamsJSONObj.getString("messageID");

                    if (StringUtils.isNotBlank(messageID)) {

                        // Translations are keyed by the prefix, a dot and the ID, for example
                        // WF_MESSAGE.STATE_CHANGE.
                        String messageTemplate = WorkflowManager.getMessages(language).get(API_MESSAGE_PREFIX + "." + messageID);
                        
                        Map<String, String> messageParams = new HashMap<String, String>();

                        for (Object key : messageParamsJSONObj.keySet()) {

                            // Every key other than messageID, matched without regard to case,
                            // becomes a template parameter.
                            if (!key.toString().equalsIgnoreCase("messageID")) {

                                messageParams.put(key.toString(), messageParamsJSONObj.getString(key.toString()));
                            }
                        }

                        // With no parameters the looked-up template is returned without parsing.
                        if (messageParams.isEmpty()) {
                            return messageTemplate;
                        } else {

                            return TemplateUtils.parseTemplateLine(messageTemplate, messageParams);
                        }
                        
                    }
                }
            }
        }

        return message;
    }

    @Override
	public String getParsedMessage(String message, String language) {
		return getMessage(message, language);
	}

	@Override
	public boolean isProcessMessage(String message) {
		return !StringUtils.isBlank(message) && message.startsWith(API_MESSAGE_PREFIX);
	}

}
