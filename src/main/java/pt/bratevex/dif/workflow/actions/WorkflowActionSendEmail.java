/*
 * Sends workflow emails by resolving recipients, rendering a subject and body template, and
 * handing each message to MailPersistentPool. internalExecute reads a SendEmailOperation from
 * params, defaulting to SEND_EMAILS, and then builds recipient groups: a fixed address, the static
 * "to" list, action list target users, and action list profile instances. Each group goes through
 * the instance sendEmail, which applies this action's subject, body, attachDocument and
 * sendBCCOnly to the static sendEmail, where the mail is built. The shared params map is written
 * to along the way (business_record, serverBaseURL, directAccessURL), and only profile instances
 * get their own copy. Per-group results are collected, and any result that is not SUCCESS turns
 * the overall result into WARNING.
 */
package pt.bratevex.dif.workflow.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowConfiguration;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowMessages;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemTargetDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowProfileInstanceInfo;
import pt.bratevex.dif.workflow.definition.WorkflowVirtualUser;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * This action sends an email to a list of destination's, using a template and a
 * subject. This templates and subjects can have substitutions, like
 * ${property}. The object used to substitute this values is a context
 * substitutionObject. The substitution values will be translated to the
 * substitutionObject used in the substitution (check the the
 * {@link TemplateUtils} for information about the accepted constructs on the
 * object property access).
 */
@IoCBindingID(WorkflowActionSendEmail.ID)
public class WorkflowActionSendEmail extends AbstractWorkflowAction {

	/**
	 * As internalExecute applies them, DONT_SEND_EMAILS sends nothing. SEND_TO_FIXED_EMAIL sends
	 * only to the address stored under CONF_PARAM_FIXED_EMAIL. SEND_EMAIL_ONLY_HAS_NO_USER skips
	 * the "to" list and target users and mails only profile instances without a user. SEND_EMAILS
	 * mails every group.
	 */
	public enum SendEmailOperation {
		SEND_EMAILS, DONT_SEND_EMAILS, SEND_TO_FIXED_EMAIL, SEND_EMAIL_ONLY_HAS_NO_USER
	}

	public static final String BODY = "body";

	/**
	 * Key in params under which internalExecute expects a SendEmailOperation.
	 */
	public static final String CONF_PARAM = "WorkflowActionSendEmailConfigurationParameter";

	/**
	 * Key in params holding the single address used by SEND_TO_FIXED_EMAIL.
	 */
	public static final String CONF_PARAM_FIXED_EMAIL = "WorkflowActionSendEmailConfigurationParameterFixedEmail";

	public static final String ID = "sendEmail";

	public static final String SUBJECT = "subject";

	public static final String TO = "to";

	/**
	 * Sends an email to the a given list of users emails
	 * 
	 * @param workflowInstance
	 * @param workflowContext
	 * @param destinationEmails
	 * @param params
	 * @param subject
	 * @param body
	 * @param attachDocument
	 * @return
	 * @throws ConfigurationException
	 * @throws IOException
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws InternalFrameworkException
	 */
	public static WorkflowActionResult sendEmail(WorkflowAPIInstance workflowInstance,
		                                         WorkflowExecutionContext workflowContext, List<String> destinationEmails,
		                                         Map<String, Object> params, String subject, String body,
		                                         Boolean attachDocument) throws ConfigurationException, IOException,
		DataSetException, WorkflowException, InternalFrameworkException {

		// Same as the full overload with sendBCCOnly set to false, so recipients go in the To
		// field.
		return sendEmail(workflowInstance, workflowContext, destinationEmails, params, subject, body, attachDocument,
			false);

	}

	/**
	 * Sends an email to the a given list of users emails
	 * 
	 * @param workflowInstance
	 * @param workflowContext
	 * @param destinationEmails
	 * @param params
	 * @param subject
	 * @param body
	 * @param attachDocument
	 * @param sendBCCOnly
	 * @return
	 * @throws ConfigurationException
	 * @throws IOException
	 * @throws DataSetException
	 * @throws WorkflowException
	 * @throws InternalFrameworkException
	 */
	public static WorkflowActionResult sendEmail(WorkflowAPIInstance workflowInstance,
		                                         WorkflowExecutionContext workflowContext, List<String> destinationEmails,
		                                         Map<String, Object> params, String subject, String body,
		                                         Boolean attachDocument, Boolean sendBCCOnly)
		throws ConfigurationException, IOException, DataSetException, WorkflowException, InternalFrameworkException {

		// An empty recipient list returns WARNING before params is touched or anything is queued.
		// The message language here comes from the context whenever there is one, whatever the
		// send-with-default-language setting says. destinationEmails must not be null.
		if (destinationEmails.isEmpty()) {

			String language = (workflowContext != null && workflowContext.getContext() != null) ? workflowContext
				.getContext().getLanguage() : DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();

			return new WorkflowActionResult(WorkflowActionResultState.WARNING, WorkflowMessages.getMessage(
				WorkflowMessages.NO_MAILS_TO_SEND_TO, language));

		}

		// Writes into the caller's map, so the business object stays visible to the caller and to
		// later sends that reuse the same params.
		params.put("business_record", workflowInstance.getBusinessObject());

		// The default language is used unless a context exists and the workflow configuration does
		// not force default-language mails.
		String language = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
		if (workflowContext != null && (workflowContext.getContext() != null)
			&& !WorkflowConfiguration.getInstance().getSendMailsWithDefaultLanguage()) {
			language = workflowContext.getContext().getLanguage();
		}

		// The body is first resolved through the template lookup for the chosen language. Only if
		// that yields null is the body string itself parsed as an inline template line, with
		// serverBaseURL supplied when the caller gave none.
		String content = StringUtils.toStringOrNull(TemplateUtils.getTemplateContentFromObjects(body, language, params));
		if (content == null) {
			if (!params.containsKey("serverBaseURL")) {
				params.put("serverBaseURL", HttpUtils.getBaseURL());
			}

			content = TemplateUtils.parseTemplateLineWithStringFromObjects(body, params);
		}

		MailAction mail = new MailAction();
		mail.setType(MailType.HTML);
		// The subject takes the same substitutions as an inline body.
		mail.setSubject(TemplateUtils.parseTemplateLineWithStringFromObjects(subject, params));

		// With BCC only, no To address is set, so recipients do not see each other. Addresses are
		// joined with commas in both branches.
		if (sendBCCOnly) {
			mail.setAddressBCC(CollectionUtils.listToCommaSeparatedString(destinationEmails));
		} else {
			String addressTo = CollectionUtils.listToCommaSeparatedString(destinationEmails);
			mail.setAddressTo(addressTo);
		}

		// A null rendering leaves the body unset instead of writing null into the mail.
		if (content != null) {
			mail.setBody(content);
		}

		// Only the document stored under GENERATED_DOC by a previous report action is attached. If
		// none is present, the mail goes out without an attachment and without any warning.
		if (attachDocument) {
			List<DocumentRepositoryEntry> documentRepositoryEntries = new ArrayList<DocumentRepositoryEntry>();
			DocumentRepositoryEntry documentRepositoryEntry = (DocumentRepositoryEntry) params.get(WorkflowActionGenerateReport.GENERATED_DOC);
			if (documentRepositoryEntry != null) {
				documentRepositoryEntries.add(documentRepositoryEntry);
				mail.setDocumentRepositoryEntries(documentRepositoryEntries);
			}
		}

		// The workflow instance may replace or adjust the mail before it is handed to the pool.
		// SUCCESS below means the mail was handed over, not that it was delivered.
		mail = workflowInstance.parseEmailToSend(workflowInstance, workflowContext, mail);
		MailPersistentPool.getPool().addAction(mail);

		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

	/**
	 * Workflow parameters configured per action definition; the instance sendEmail passes them to
	 * the static overload on every send.
	 */
	@WorkflowParameter(
		name = "Attach Document")
	protected Boolean attachDocument = false;

	@WorkflowParameter(
		name = "Mail body")
	protected String body;

	@WorkflowParameter(
		name = "BCC Only")
	protected Boolean sendBCCOnly = false;

	@WorkflowParameter(
		name = "Mail subject")
	protected String subject;

	@WorkflowParameter(
		name = "Mail to")
	protected String to;

	@Override
	public String getName() {
		return "Send an email. Publishes the business object with the name 'business_record', as a replacement variable for use in templates";
	}

	@Override
	protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance,
		                                           ActionListItemDefinition workflowActionListItem,
		                                           WorkflowExecutionContext workflowContext, Map<String, Object> params)
		throws Exception {

		// When true, the user running the workflow is not excluded from any recipient group.
		boolean notifySelf = workflowInstance.getWorkflow().getWorkflowImplementation().notifySelfOnWorkflowEmails();
		SendEmailOperation emailOperation = null;
		// A value of another type makes the cast throw, and the exception is swallowed.
		// emailOperation then stays null and falls back to SEND_EMAILS on the next line, as does
		// an absent key.
		try {
			emailOperation = (SendEmailOperation) params.get(CONF_PARAM);
		} catch (Exception e) {
		}
		emailOperation = (emailOperation == null ? SendEmailOperation.SEND_EMAILS : emailOperation);
		boolean sendEmail = !emailOperation.equals(SendEmailOperation.DONT_SEND_EMAILS);

		if (sendEmail) {

			// Without an action list item, any failed send aborts at once. Otherwise the item's
			// record decides whether to abort.
			boolean failOnError = true;
			if (workflowActionListItem != null) {
				failOnError = workflowActionListItem.getActionListItemRecord().isFailActionListOnError();
			}

			List<WorkflowActionResult> results = new ArrayList<WorkflowActionResult>();
			// Stored in the shared params so templates of every group can link to the instance.
			// Profile instances may override it in their own copy.
			String directAccessURL = workflowInstance.getDirectAccessURL();
			params.put("directAccessURL", directAccessURL);
			if (emailOperation.equals(SendEmailOperation.SEND_TO_FIXED_EMAIL)) {
				String sendEmailToFixedEmail = (String) params.get(CONF_PARAM_FIXED_EMAIL);
				WorkflowActionResult result = sendEmail(workflowInstance, workflowContext,
					CollectionUtils.toList(sendEmailToFixedEmail), params);

				// Only a result that is neither SUCCESS nor WARNING (FAILURE or NOT_EXECUTED)
				// stops the action, and only when failOnError is true. Otherwise it is collected
				// and later downgrades the overall result to WARNING. The same rule repeats for
				// every group.
				if (failOnError && !result.isSuccess() && !result.isWarning()) {
					return result;
				}
				results.add(result);
			} else {
				// static email list
				if (!emailOperation.equals(SendEmailOperation.SEND_EMAIL_ONLY_HAS_NO_USER) && StringUtils.isNotBlank(to)) {
					WorkflowActionResult result = sendEmail(workflowInstance, workflowContext,
						CollectionUtils.toList(to), params);

					if (failOnError && !result.isSuccess() && !result.isWarning()) {
						return result;
					}
					results.add(result);
				}

				// Target users and target profiles are both handled in one pass over the action
				// list targets, users first for each target.
				if (workflowActionListItem != null) {

					// mails to the users on the Action List
					String userInContext = workflowContext == null ? null : workflowContext.getUserID();
					for (ActionListItemTargetDefinition target : workflowActionListItem.getActionListItemTargets()) {

						if (!emailOperation.equals(SendEmailOperation.SEND_EMAIL_ONLY_HAS_NO_USER)) {

							String destinationUser = target.getActionListItemTargetRecord().getUserId();

							// For example, with notifySelf false, a target user "u1" is skipped
							// when the context user is also "u1", and a blank user id is skipped,
							// while a target "u2" is mailed. With notifySelf true, every target is
							// mailed, including blank ids.
							if (notifySelf
								|| (StringUtils.isNotBlank(destinationUser) && (userInContext == null || !destinationUser
									.equals(userInContext)))) {

								List<String> destinationEmails = new ArrayList<String>();

								List<String> tempEmails = workflowInstance.getUserEmails(target
									.getActionListItemTargetRecord().getUserId());

								// A user without emails yields an empty list, so sendEmail returns
								// WARNING instead of queuing a mail.
								if (tempEmails != null) {
									destinationEmails.addAll(tempEmails);
								}

								WorkflowActionResult result = sendEmail(workflowInstance, workflowContext,
									destinationEmails, params);

								if (failOnError && !result.isSuccess() && !result.isWarning()) {
									return result;
								}
								results.add(result);
							}
						}
						// mails to the profiles on the Action List
						if (target.getProfile() != null) {

							// Self-exclusion for profiles compares email addresses, not user ids,
							// because profile instances may have no user.
							String currentUserEmail = (workflowContext != null && workflowContext.getUser() != null) ? workflowContext
								.getUser().getEmail() : null;

							for (WorkflowProfileInstanceInfo<? extends IBeanAttributes> instanceInfo : workflowInstance
								.getProfileInstancesInfo(workflowInstance, workflowContext, target.getProfile())) {

								if (notifySelf || ((currentUserEmail == null) || !instanceInfo.getEmail().equals(
									currentUserEmail))) {

									// Each instance gets its own copy of params, so
									// instance-specific keys and the virtual-user URL do not leak
									// into the next instance or back into the shared map.
									Map<String, Object> instanceParams = new CaseInsensitiveHashMap<Object>();
									instanceParams.putAll(params);
									instanceParams.put("businessProfileInstance",
										instanceInfo.getBusinessProfileInstance());
									instanceParams.put("businessProfileInstanceID",
										instanceInfo.getBusinessProfileInstanceID());
									instanceParams.put("businessProfileInstanceName",
										instanceInfo.getBusinessProfileInstanceName());
									if (!instanceInfo.isHasUser()) {
										// profile instances without a user get a virtual user hash in the URL
										instanceParams.put("directAccessURL", directAccessURL + "&"
											+ "wfHash" + "="
											+ WorkflowVirtualUser.getVirtualUserHashForURL(workflowContext, instanceInfo));
									}

									// In SEND_EMAIL_ONLY_HAS_NO_USER mode, instances that have a
									// real user are skipped here, after their parameters were
									// built.
									if (emailOperation.equals(SendEmailOperation.SEND_EMAIL_ONLY_HAS_NO_USER)
										&& instanceInfo.isHasUser()) {
										continue;
									}

									WorkflowActionResult result = sendEmail(workflowInstance, workflowContext,
										CollectionUtils.toList(instanceInfo.getEmail()), instanceParams);

									if (failOnError && !result.isSuccess() && !result.isWarning()) {
										return result;
									}
									results.add(result);
								}
							}
						}
					}
				}
			}

			// Any collected WARNING, or a tolerated failure, turns the whole action into a WARNING
			// without a message. For example, one target with no email plus two successful sends
			// still gives WARNING. No sends at all gives SUCCESS.
			for (WorkflowActionResult resultState : results) {
				if (!resultState.isSuccess()) {
					return new WorkflowActionResult(WorkflowActionResultState.WARNING);
				}
			}
		}
		// Also reached for DONT_SEND_EMAILS, which does nothing and reports success.
		return new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
	}

	/**
	 * Sends an email to the a given list of users emails
	 * 
	 * @param workflowInstance
	 * @param workflowContext
	 * @param destinationEmails
	 * @param params
	 * @return
	 * @throws DataSetException
	 * @throws ConfigurationException
	 * @throws WorkflowException
	 * @throws IOException
	 * @throws InternalFrameworkException
	 */
	public WorkflowActionResult sendEmail(WorkflowAPIInstance workflowInstance,
		                                  WorkflowExecutionContext workflowContext, List<String> destinationEmails,
		                                  Map<String, Object> params) throws DataSetException, ConfigurationException,
		WorkflowException, IOException, InternalFrameworkException {

		// Uses this action's configured subject, body and flags, so every recipient group of one
		// execution shares the same template.
		return sendEmail(workflowInstance, workflowContext, destinationEmails, params, subject, body, attachDocument,
			sendBCCOnly);
	}
}
