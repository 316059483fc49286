/*
 * Drives the test order workflow through each kind of state action and checks what each one
 * changes: state transitions, cleared and linked actions, rule runs and flows, order fields,
 * conversation messages, queued mails, generated PDF reports and documents in the repository.
 * Startup runs once per class and the WorkflowManager is kept in a static field. Before each test
 * a fresh Order row with status "new" is inserted, an OrderWorkflow instance is started for it as
 * user "ana", and the static run log of OrderActionRules is emptied. The available and state
 * helpers reload the instance by ID through the manager on every call.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ConversationMessage;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.fixtures.Order;
import pt.bratevex.dif.workflow.fixtures.OrderActionRules;
import pt.bratevex.dif.workflow.fixtures.OrderWorkflow;
import pt.bratevex.dif.workflow.fixtures.PurchaseWorkflow;

/**
 * Each action type, run by executing a state action of the tests' order workflow.
 */
public class WorkflowActionTypesTest {

	private static WorkflowManager manager;

	private DIFContext ana;

	/**
	 * Replaced by newOrder, and by tests that reload the instance after an action.
	 */
	private WorkflowAPIInstance instance;

	private Order order;

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
		manager = WorkflowManager.getInstance();
	}

	/**
	 * Keywords of the actions offered to "ana" in the reloaded instance's current state, in the
	 * order the manager returns them.
	 */
	private List<String> available() throws Throwable {
		List<String> actions = new ArrayList<String>();
		for (AvailableStateAction action : manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getAvailableActions(new WorkflowExecutionContext(ana), false)) {
			actions.add(action.getStateActionDefinition().getStateActionRecord().getKeyword());
		}
		return actions;
	}

	private String state() throws Exception {
		return manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getState().getStateRecord().getKeyword();
	}

	/**
	 * Each conversation message translated to English, with " #" and the document id appended when
	 * it carries a document, so tests can match messages by text and pull a report's id back out.
	 */
	private List<String> messages() throws Exception {
		List<String> messages = new ArrayList<String>();
		for (ConversationMessage message : instance.getMessages()) {
			messages.add(WorkflowMessages.getMessage(message.getMessage(), "en") + (message.getDocumentId() == null ? "" : " #" + message.getDocumentId()));
		}
		return messages;
	}

	@Before
	public void newOrder() throws Exception {
		order = new Order();
		order.setStatus("new");
		order = Order.getDataSetInstance().insert(order);
		ana = PurchaseWorkflow.contextOf("ana");
		// The business ID is the generated order id as text, which ties the instance to the row
		// just inserted.
		instance = manager.newWorkflowInstance(OrderWorkflow.class, new WorkflowExecutionContext(ana), order.getId().toString(), false);
		// Cleared after the instance is created, so rule runs made during creation are left out of
		// the assertions.
		OrderActionRules.runs.clear();
	}

	@Test
	public void changeStateToAnotherOrTheSameState() throws Throwable {
		assertTrue(instance.executeAction(ana, "move").isSuccess());
		assertEquals("closed", state());
		// Called by hand so each scenario starts on a new order and instance; @Before runs only
		// once per test.
		newOrder();
		instance.executeAction(ana, "step");
		// Reloaded through the manager so "stay" runs against the instance as persisted after
		// "step".
		instance = manager.getWorkflowInstance(instance.getWorkflowInstanceID());
		assertTrue(instance.executeAction(ana, "stay").isSuccess());
		assertEquals("open", state());
		assertTrue(available().contains("move"));
		// Staying in the same state still logs a state-change message, from Open to Open.
		assertTrue(messages().contains("State changed from \"Open\" to \"Open\""));
		newOrder();
		instance.executeAction(ana, "jump");
		assertEquals("closed", state());
		// "jump" ends in "closed" yet records "finish" as executed in state "third", so the
		// instance passes through that state on the way.
		assertTrue(manager.getWorkflowInstance(instance.getWorkflowInstanceID()).isActionExecuted("third", "finish"));
		newOrder();
		instance.executeAction(ana, "hold");
		assertEquals("open", state());
		// "hold" also leaves the instance in "open", but with "autoMove" as the only offered
		// action, unlike the "open" reached by "stay", which offers "move".
		assertEquals(List.of("autoMove"), available());
	}

	@Test
	public void stateActionsClearedAndLinked() throws Throwable {
		instance.executeAction(ana, "step");
		// Exactly these three actions are offered after "step", in this order.
		assertEquals(List.of("substep", "link", "stay"), available());
		instance = manager.getWorkflowInstance(instance.getWorkflowInstanceID());
		instance.executeAction(ana, "substep");
		// "substep" brings "move" back into the offered actions.
		assertTrue(available().contains("move"));

		instance.executeAction(ana, "note");
		assertTrue(instance.isActionExecuted("open", "note"));
		instance.executeAction(ana, "reset");
		// "reset" removes the executed record of "note", checked here on a freshly loaded instance
		// rather than the cached one.
		assertFalse(manager.getWorkflowInstance(instance.getWorkflowInstanceID()).isActionExecuted("open", "note"));
	}

	@Test
	public void rulesAndFlows() throws Throwable {
		instance.executeAction(ana, "note");
		instance.executeAction(ana, "ship");
		// One entry per rule run, formatted by OrderActionRules with the order id and, for "note",
		// the acting user.
		assertEquals(List.of("note " + order.getId() + " by ana", "ship " + order.getId()), OrderActionRules.runs);

		OrderActionRules.runs.clear();
		// The first vote leaves the state "open"; a second vote by another user closes it, and
		// each vote runs the note rule with its own voter.
		instance.executeAction(PurchaseWorkflow.contextOf("rui"), "vote");
		assertEquals("open", state());
		instance = manager.getWorkflowInstance(instance.getWorkflowInstanceID());
		instance.executeAction(PurchaseWorkflow.contextOf("eva"), "vote");
		assertEquals("closed", state());
		assertEquals(List.of("note " + order.getId() + " by rui", "note " + order.getId() + " by eva"), OrderActionRules.runs);
	}

	@Test
	public void fillBusinessFields() throws Throwable {
		instance.executeAction(ana, "pay");
		assertEquals("paid", Order.getDataSetInstance().get(order.getId()).getStatus());
		// The extra argument "Urgent" is written by "comment" into the order's note field.
		assertTrue(instance.executeAction(ana, "comment", "Urgent", null).isSuccess());
		assertEquals("Urgent", Order.getDataSetInstance().get(order.getId()).getNote());
	}

	@Test
	public void messagesAndMails() throws Throwable {
		instance.executeAction(ana, "say");
		assertTrue(messages().contains("Hello " + order.getId()));

		// The pool is shared, so its size before the action marks where the mails queued by "mail"
		// begin.
		int before = MailPersistentPool.getPool().getActions().size();
		instance.executeAction(ana, "mail");
		List<MailAction> mails = MailPersistentPool.getPool().getActions();
		List<String> sent = new ArrayList<String>();
		for (MailAction mail : mails.subList(before, mails.size())) {
			assertEquals("Order " + order.getId() + ": new", mail.getSubject());
			assertTrue(mail.getBody(), mail.getBody().startsWith("Status: new http://localhost/order?stage=OrderStage&workflowInstanceId=" + instance.getWorkflowInstanceID()));
			// Records each recipient, tagging those whose body carries a wfHash link parameter;
			// the expected list has the tag on the last recipient only.
			sent.add(mail.getAddressTo() + (mail.getBody().contains("&wfHash=") ? " (link)" : ""));
		}
		assertEquals(List.of("boss@example.org", "eva@example.org", "rui@example.org", "supplier@example.org (link)"), sent);
	}

	@Test
	public void reportsAndDocuments() throws Throwable {
		assertTrue(instance.executeAction(ana, "report").isSuccess());
		// The report message is expected second in the list getMessages returns.
		String reportMessage = messages().get(1);
		assertTrue(reportMessage, reportMessage.startsWith("Report #"));
		// substring(8) drops the eight characters of "Report #", leaving the document id; "Report
		// #42" gives 42.
		DocumentRepositoryEntry report = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(Long.valueOf(reportMessage.substring(8)));
		// The file name joins the state name and the order id, e.g. "Open_7.pdf" for order 7.
		assertEquals("Open_" + order.getId() + ".pdf", report.getFileName());
		String text = new PdfTextExtractor(new PdfReader(report.getBytes())).getTextFromPage(1);
		assertTrue(text, text.contains("Order " + order.getId() + ": new"));
		// A failing report action must not leave a transaction open on the shared session.
		assertFalse(instance.executeAction(ana, "lostReport").isSuccess());
		assertFalse(DIFRepositoryFactory.getSession().getTransaction().isActive());

		IDocumentRepositoryManager documents = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		// A non-viewable document with a zero creation date is put on the instance's single
		// file-bundle row, so that "grant" and "touch" have something to change.
		DocumentRepositoryEntry invoice = new DocumentRepositoryEntry();
		invoice.setName("invoice");
		invoice.setViewable(false);
		invoice.setCreationDate(new Timestamp(0));
		invoice = documents.addDocument(invoice, ana);
		FileBundleInstanceFile row = FileBundleInstanceFile.getDataSetInstance().query()
				.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), instance.getWorkflowInstanceRecord().getFileBundleInstanceId().toString()).singleValue();
		row.setDocumentId(invoice.getId());
		FileBundleInstanceFile.getDataSetInstance().update(row);

		assertTrue(instance.executeAction(ana, "grant").isSuccess());
		assertTrue(documents.getDocument(invoice.getId()).isViewable());
		assertTrue(instance.executeAction(ana, "touch").isSuccess());
		// "touch" replaces the zero timestamp with a later one.
		assertTrue(documents.getDocument(invoice.getId()).getCreationDate().getTime() > 0);
	}
}
