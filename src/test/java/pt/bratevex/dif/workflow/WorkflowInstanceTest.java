/*
 * Covers the Purchase workflow from end to end. The checks cover its definition read back from the
 * database, item parameters and refused saves, who may create instances, loading by each key,
 * available actions and profiles per user, execution through states and a sub-process, the
 * execution log, translated messages, and the freeze and unfreeze rules. Startup runs once and
 * keeps the manager and the Purchase workflow in static fields. Each test creates instances with
 * its own business id, and the helpers reload instances by id so they reflect what was persisted.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Multimap;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionLog;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.workflow.actions.WorkflowActionNewMessage;
import pt.bratevex.dif.workflow.actions.WorkflowActionResult;
import pt.bratevex.dif.workflow.definition.ActionListDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowCanNotCreateInstanceException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;
import pt.bratevex.dif.workflow.fixtures.PurchaseWorkflow;

public class WorkflowInstanceTest {

	private static WorkflowManager manager;

	/**
	 * The registered Purchase workflow, cast to its fixture class in start.
	 */
	private static PurchaseWorkflow workflow;

	/**
	 * The actions the user sees on a fresh load of the instance, "(disabled)" when its condition
	 * fails.
	 */
	private static List<String> actions(WorkflowAPIInstance instance, String user) throws Throwable {
		List<String> actions = new ArrayList<String>();
		for (AvailableStateAction action : manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getAvailableActions(new WorkflowExecutionContext(PurchaseWorkflow.contextOf(user)), false)) {
			actions.add(action.getStateActionDefinition().getStateActionRecord().getKeyword() + (action.isEnabled() ? "" : "(disabled)"));
		}
		return actions;
	}

	/**
	 * A definition as sorted lines: profiles, states, actions with their ACLs and action list items,
	 * forms.
	 */
	private static TreeSet<String> describe(WorkflowDefinition definition) {
		// A TreeSet sorts the lines and drops duplicates, so the comparison ignores the order in
		// which the definition yields them.
		TreeSet<String> lines = new TreeSet<String>();
		for (ProfileDefinition profile : definition.getProfiles()) {
			lines.add("profile " + profile.getProfileRecord().getName() + " " + profile.getProfileRecord().getGroupId() + " " + profile.getProfileRecord().isCanStartNewWkfInstance());
		}
		for (StateDefinition state : definition.getStates().values()) {
			// Each state line holds the keyword, translated name, initial flag, final flag, and
			// whether the state belongs to a sub-process.
			lines.add("state " + state.getStateRecord().getKeyword() + " " + state.getStateRecord().getNameTranslation() + " " + state.getStateRecord().isIsInitial() + " "
					+ state.getStateRecord().isIsFinal() + " " + (state.getStateRecord().getWorkflowSubProcess() != null));
			for (StateActionDefinition action : state.getAllActions().values()) {
				// Each action line holds state.action, action type code, condition rule id,
				// must-comment flag and ACL count, then one bracketed type and target state per
				// list item.
				String line = "action " + state.getStateRecord().getKeyword() + "." + action.getStateActionRecord().getKeyword() + " " + action.getStateActionRecord().getActionType() + " "
						+ action.getStateActionRecord().getBusinessRuleConditionId() + " " + action.getStateActionRecord().isMustComment() + " " + action.getStateActionRecord().getWorkflowStateActionAcls().size();
				for (ActionListItemDefinition item : action.getActionItems()) {
					line += " [" + item.getActionListItemRecord().getActionType() + " " + (item.getActionListItemRecord().getWorkflowState() == null ? null : item.getActionListItemRecord().getWorkflowState().getKeyword()) + "]";
				}
				lines.add(line);
			}
		}
		// Counts of dynamic forms, stage forms and action lists, then the name of the first form
		// of each kind; get(0) throws if either form list is empty.
		lines.add("forms " + definition.getDynamicForms().size() + " " + definition.getStageForms().size() + " " + definition.getActionLists().size() + " "
				+ definition.getDynamicForms().get(0).getFormRecord().getName() + " " + definition.getStageForms().get(0).getFormRecord().getName());
		return lines;
	}

	private static List<String> names(List<ProfileDefinition> profiles) {
		List<String> names = new ArrayList<String>();
		for (ProfileDefinition profile : profiles) {
			names.add(profile.getProfileRecord().getName());
		}
		// Sorted in natural order so profile lists compare regardless of the order they are
		// returned in.
		names.sort(null);
		return names;
	}

	private static WorkflowAPIInstance newInstance(String user, String businessID) throws Exception {
		return manager.newWorkflowInstance(PurchaseWorkflow.class, new WorkflowExecutionContext(PurchaseWorkflow.contextOf(user)), businessID, true);
	}

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
		manager = WorkflowManager.getInstance();
		workflow = (PurchaseWorkflow) manager.getWorkflow("Purchase");
	}

	@Test
	public void definitionLoadsBackFromTheDatabase() throws Exception {
		WorkflowDefinition loaded = workflow.getActiveDefinitionRefreshCache();

		// A line such as "state draft Rascunho true false false" reads as keyword draft, name
		// Rascunho, initial, not final, no sub-process; a null name means the state has no name
		// translation, and "auditing" and "audited" are the states marked as in a sub-process.
		assertEquals(new TreeSet<String>(List.of(
				"profile Clerk clerks true", "profile Manager managers false",
				"state draft Rascunho true false false", "state review Revisão false false false", "state approved Aprovada false true false",
				"state rejected Rejeitada false true false", "state checking null false false false", "state auditing null true false true",
				"state audited null false true true",
				"action draft.express AE PurchaseRules.isExpress false 0 [changeState review]", "action draft.submit US null false 1 [changeState review]",
				"action review.approve US PurchaseRules.isSmall false 1 [changeState approved]", "action review.reject US null true 1 [changeState rejected]",
				"action review.check US null false 1 [changeState checking]", "action checking.audit SP null false 0 [changeState review]",
				"action auditing.finish US null false 1 [changeState audited]",
				"forms 1 1 8 Supplier survey Purchase details")), describe(loaded));
		assertEquals(Long.valueOf(1), loaded.getBusinessVersion());
	}

	@Test
	public void definitionItemParametersAndRefusedSaves() throws Exception {
		// A standalone list item for a new-message action; the stored parameter text must contain
		// the value "Hi" passed at the end.
		ActionListItemDefinition item = new ActionListDefinition(null, "list").addItem(WorkflowActionNewMessage.class, null, null, null, null, null, 1L, true, "message", "Hi");
		assertTrue(item.getActionListItemRecord().getParameters(), item.getActionListItemRecord().getParameters().contains("Hi"));
		// After ommitActionComment the parameters hold no ACTION_JUSTIFICATION, even though
		// addActionComment ran first in the chain.
		item.addActionComment("messageDetails").ommitActionComment();
		assertFalse(item.getActionListItemRecord().getParameters(), item.getActionListItemRecord().getParameters().contains("ACTION_JUSTIFICATION"));

		WorkflowDefinition twice = new WorkflowDefinition(workflow);
		twice.addStateInitial("First", "twice");
		twice.addState("Second", "twice");
		// Two states sharing the keyword "twice" make persistToDatabase throw
		// WorkflowInvalidException; reaching the empty catch is the expected path.
		try {
			twice.persistToDatabase();
			fail();
		} catch (WorkflowInvalidException e) {
		}

		WorkflowDefinition tooLong = new WorkflowDefinition(workflow);
		tooLong.addStateInitial("x".repeat(300), "long");
		// A 300-character state name is refused by the data layer with DataSetException.
		try {
			tooLong.persistToDatabase();
			fail();
		} catch (DataSetException e) {
		}
		// Neither refused save may leave a transaction open on the shared session.
		assertFalse(DIFRepositoryFactory.getSession().getTransaction().isActive());
	}

	@Test
	public void newInstanceForAuthorizedUsersOnly() throws Exception {
		// "rui" holds only the Manager profile, and in the stored definition only Clerk may start
		// an instance, so creation is refused.
		try {
			newInstance("rui", "p1");
			fail();
		} catch (WorkflowCanNotCreateInstanceException e) {
		}

		// The same start made through the workflow object instead of the manager.
		WorkflowAPIInstance instance = workflow.newInstance(new WorkflowExecutionContext(PurchaseWorkflow.contextOf("ana")), "p1", true);
		assertEquals("draft", instance.getState().getStateRecord().getKeyword());
		assertEquals("ana", instance.getWorkflowInstanceRecord().getCreatorUserId());
		// A new instance gets a file bundle with exactly one file row and a single creation
		// message.
		assertEquals(1, FileBundleInstanceFile.getDataSetInstance().query()
				.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), instance.getWorkflowInstanceRecord().getFileBundleInstanceId().toString()).count());
		List<ConversationMessage> messages = instance.getMessages();
		assertEquals(1, messages.size());
		assertEquals("Created in state \"Draft\"", WorkflowMessages.getMessage(messages.get(0).getMessage(), "en"));

		// Business id "express1" ends up in "review" at once, as the automatic express action with
		// condition PurchaseRules.isExpress targets that state.
		assertEquals("review", newInstance("ana", "express1").getState().getStateRecord().getKeyword());
	}

	@Test
	public void loadInstanceByEachKey() throws Exception {
		WorkflowAPIInstance instance = newInstance("ana", "p4");
		Long id = instance.getWorkflowInstanceID();

		// Each key resolves to the same instance: numeric id, workflow plus business id,
		// conversation id and file bundle id.
		assertEquals(id, manager.getWorkflowInstance(id).getWorkflowInstanceID());
		assertEquals(id, manager.getWorkflowInstance("Purchase", "p4").getWorkflowInstanceID());
		assertEquals(id, manager.getWorkflowInstanceByConversationID(instance.getWorkflowInstanceRecord().getConversationId()).getWorkflowInstanceID());
		assertEquals(id, manager.getWorkflowInstanceByFileBundleInstanceID(instance.getWorkflowInstanceRecord().getFileBundleInstanceId()).getWorkflowInstanceID());

		DIFContext request = PurchaseWorkflow.contextOf("ana");
		request.getRequest().addParameter("workflowInstanceID", id.toString());
		// The plain instance id is read from the workflowInstanceID request parameter.
		assertEquals(id, manager.getWorkflowInstance(null, request).getWorkflowInstanceID());
		request = PurchaseWorkflow.contextOf("ana");
		request.getRequest().addParameter("workflowInstanceIDHash", DIFEncryptator.encode(id.toString()));
		// The encoded id in workflowInstanceIDHash is read by getWorkflowInstanceInContext.
		assertEquals(id, manager.getWorkflowInstanceInContext(null, request).getWorkflowInstanceID());
		// An unknown id yields null rather than an exception.
		assertNull(manager.getWorkflowInstance(-1L));
	}

	@Test
	public void availableActionsAndProfilesByUser() throws Throwable {
		WorkflowAPIInstance big = newInstance("ana", "big5");
		// In draft only the creator is offered "submit".
		assertEquals(List.of("submit"), actions(big, "ana"));
		assertEquals(List.of(), actions(big, "rui"));
		big.executeAction(PurchaseWorkflow.contextOf("ana"), "submit");

		// "approve" carries the PurchaseRules.isSmall condition: on big5 it is listed but
		// disabled, while on express-small, already in review, "eva" gets it enabled.
		assertEquals(List.of("approve(disabled)", "reject", "check"), actions(big, "rui"));
		assertEquals(List.of("approve", "reject", "check"), actions(newInstance("ana", "express-small"), "eva"));
		assertEquals(List.of(), actions(big, "ana"));
		assertEquals(List.of("Manager"), names(manager.getWorkflowInstance(big.getWorkflowInstanceID()).getUserProfiles(new WorkflowExecutionContext(PurchaseWorkflow.contextOf("rui")))));
		assertEquals(List.of("Clerk", "Manager"), names(manager.getWorkflowInstance(big.getWorkflowInstanceID()).getUserProfiles(new WorkflowExecutionContext(PurchaseWorkflow.contextOf("eva")))));

		DIFContext granted = PurchaseWorkflow.contextOf("admin");
		// "admin" has no profile until direct access is granted on its session; after that both of
		// the workflow's profiles apply.
		assertTrue(manager.getWorkflowInstance(big.getWorkflowInstanceID()).getUserProfiles(new WorkflowExecutionContext(granted)).isEmpty());
		manager.grantDirectAccessToWorkflowInstanceID(granted.getSession(), big.getWorkflowInstanceID());
		assertEquals(2, manager.getWorkflowInstance(big.getWorkflowInstanceID()).getUserProfiles(new WorkflowExecutionContext(granted)).size());
	}

	@Test
	public void executeActionsThroughStatesAndSubProcess() throws Throwable {
		WorkflowAPIInstance instance = newInstance("ana", "small6");
		DIFContext rui = PurchaseWorkflow.contextOf("rui");

		// "rui" may not submit: the refusal carries the no-access code and the state stays
		// "draft".
		WorkflowActionResult refused = instance.executeAction(rui, "submit");
		assertTrue(refused.isNotExecuted());
		assertEquals("CANNOT_EXECUTE_ACTION_NO_ACCESS", refused.getMessage());
		assertEquals("draft", instance.getState().getStateRecord().getKeyword());

		assertTrue(instance.executeAction(PurchaseWorkflow.contextOf("ana"), "submit").isSuccess());
		assertEquals("review", instance.getState().getStateRecord().getKeyword());

		// "reject" is stored with mustComment true, so without a justification it fails with that
		// code.
		refused = instance.executeAction(rui, "reject");
		assertTrue(refused.isFailure());
		assertEquals("CANNOT_EXECUTE_ACTION_WITHOUT_JUSTIFICATION", refused.getMessage());

		// After "check" the instance is found in "auditing", the initial state of the sub-process;
		// "finish" reaches the final "audited", and the instance ends in "review", the target of
		// the audit item in "checking".
		assertTrue(instance.executeAction(rui, "check").isSuccess());
		assertEquals("auditing", instance.getState().getStateRecord().getKeyword());
		assertTrue(instance.executeAction(rui, "finish").isSuccess());
		assertEquals("review", instance.getState().getStateRecord().getKeyword());

		// processWorkflowActions reads the instance id, action keyword and justification from
		// request parameters and returns the updated instance.
		rui.getRequest().addParameter("workflowInstanceID", instance.getWorkflowInstanceID().toString());
		rui.getRequest().addParameter("workflowAction", "reject");
		rui.getRequest().addParameter("workflowJustification", "Too expensive");
		instance = manager.processWorkflowActions(rui);
		assertEquals("rejected", instance.getState().getStateRecord().getKeyword());

		DIFContext ana = PurchaseWorkflow.contextOf("ana");
		// The same entry point, given the encoded id parameter instead of the plain one.
		ana.getRequest().addParameter("workflowInstanceIDHash", DIFEncryptator.encode(newInstance("ana", "small9").getWorkflowInstanceID().toString()));
		ana.getRequest().addParameter("workflowAction", "submit");
		assertEquals("review", manager.processWorkflowActions(ana).getState().getStateRecord().getKeyword());

		WorkflowAPIInstance big = newInstance("ana", "big6");
		big.executeAction(PurchaseWorkflow.contextOf("ana"), "submit");
		// On big6 the condition of "approve" fails, so it is refused with the condition code and
		// the instance stays in "review".
		refused = big.executeAction(PurchaseWorkflow.contextOf("rui"), "approve");
		assertEquals("CANNOT_EXECUTE_ACTION_CONDITION_FAILED", refused.getMessage());
		assertEquals("review", big.getState().getStateRecord().getKeyword());
	}

	@Test
	public void executionHistory() throws Throwable {
		WorkflowAPIInstance instance = newInstance("ana", "small7");
		instance.executeAction(PurchaseWorkflow.contextOf("ana"), "submit");
		assertFalse(instance.isActionExecuted("review", "approve"));
		instance.executeAction(PurchaseWorkflow.contextOf("rui"), "approve");

		assertTrue(instance.isActionExecuted("draft", "submit"));
		assertTrue(instance.isActionExecuted("review", "approve"));
		// Each state action maps to its log rows; keyword and user pairs are flattened and sorted
		// before comparison.
		Multimap<WorkflowStateAction, WorkflowStateActionLog> executed = instance.getExecutedActions();
		List<String> log = new ArrayList<String>();
		for (Map.Entry<WorkflowStateAction, WorkflowStateActionLog> entry : executed.entries()) {
			log.add(entry.getKey().getKeyword() + ":" + entry.getValue().getUserId());
		}
		log.sort(null);
		assertEquals(List.of("approve:rui", "submit:ana"), log);
		StateActionDefinition approve = instance.getWorkflow().getState("review").getAction("approve");
		// The workflow's log lookup for a single action definition gives the same user.
		assertEquals("rui", workflow.getWorkflowStateActionLog(approve, instance).get(0).getUserId());
	}

	@Test
	public void messagesReadBackTranslated() throws Throwable {
		WorkflowAPIInstance instance = newInstance("ana", "small8");
		WorkflowExecutionContext ana = new WorkflowExecutionContext(PurchaseWorkflow.contextOf("ana"));
		// Four messages of different kinds (public, private to "managers", system, with a
		// document), then "submit" adds two more.
		instance.addMessage(MessageType.INFO, "Public", null, null, null, ana);
		instance.addPrivateMessage(MessageType.WARN, "Private", null, null, null, ana, "managers");
		instance.addSystemMessage(null, MessageType.OK, "System", null, null, null);
		instance.addMessageWithDocument(MessageType.INFO, "With document", null, null, null, ana, 33L);
		instance.executeAction(ana.getContext(), "submit");

		List<String> en = new ArrayList<String>();
		List<String> pt = new ArrayList<String>();
		for (ConversationMessage message : instance.getMessages()) {
			en.add(WorkflowMessages.getMessage(message.getMessage(), "en") + (message.isIsPrivate() ? " (private " + message.getMessageAcl() + ")" : "")
					+ (message.isIsSystemMessage() ? " (system)" : "") + (message.getDocumentId() != null ? " (document)" : ""));
			pt.add(WorkflowMessages.getMessage(message.getMessage(), "pt"));
		}
		// Messages come back newest first: the two from "submit" precede the four added ones, and
		// the creation message is last.
		assertEquals(List.of("Action \"Submit\" executed", "State changed from \"Draft\" to \"Review\"", "With document (document)", "System (system)", "Private (private managers)", "Public",
				"Created in state \"Draft\""), en);
		// The Portuguese template is translated while the state names inside it stay as "Draft"
		// and "Review".
		assertEquals("Estado alterado de \"Draft\" para \"Review\"", pt.get(1));
	}

	@Test
	public void freezeAndUnfreezeTheVersionOfAnInstance() throws Throwable {
		IRulesManager rules = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
		WorkflowAPIInstance instance = newInstance("ana", "p9");

		// Freezing clears allowVersionUpgrade; a second freeze on the reloaded, already frozen
		// instance does not succeed.
		assertTrue(rules.executeRule("DIFWorkflowRules.freezeWorkflowInstance", Map.of("WORKFLOW_INSTANCE", instance)).isSuccess());
		instance = manager.getWorkflowInstance(instance.getWorkflowInstanceID());
		assertFalse(instance.getWorkflowInstanceRecord().isAllowVersionUpgrade());
		assertFalse(rules.executeRule("DIFWorkflowRules.freezeWorkflowInstance", Map.of("WORKFLOW_INSTANCE", instance)).isSuccess());

		// Here the rule group and rule name are given separately; unfreezing sets the flag back,
		// as the reload below shows.
		assertTrue(rules.executeRule("DIFWorkflowRules", "unfreezeWorkflowInstance", Map.of("WORKFLOW_INSTANCE", instance)).isSuccess());
		assertTrue(manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getWorkflowInstanceRecord().isAllowVersionUpgrade());
	}
}
