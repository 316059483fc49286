/*
 * Exercises the workflow module's integration points as the host framework calls them. These are
 * conversation and file-bundle notifications that queue mails, stage lookup and stage read-only
 * ACLs by profile, the before-dispatch interceptor that logs in a virtual user from a mail-link
 * hash, the after-submit interceptor that runs an encrypted action id, and instance creation when
 * a document is filed in a category linked to a workflow. Startup runs once and the manager is
 * shared. Each test creates its own instances with distinct business ids, and mail checks look
 * only at pool entries added after a recorded count.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.controller.interceptors.IDIFInterceptorFormSubmit;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.conversation.MessageType;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.documents.model.data.DocumentCategory;
import pt.bratevex.dif.documents.model.data.Documents;
import pt.bratevex.dif.filebundle.FileBundleManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.utils.encryption.DIFEncryptator;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.workflow.definition.WorkflowVirtualUser;
import pt.bratevex.dif.workflow.fixtures.Order;
import pt.bratevex.dif.workflow.fixtures.OrderWorkflow;
import pt.bratevex.dif.workflow.fixtures.PurchaseStage;
import pt.bratevex.dif.workflow.fixtures.PurchaseWorkflow;

/**
 * The module's web hooks and stage access, called as the host calls them.
 */
public class WorkflowHooksTest {

	private static WorkflowManager manager;

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
		manager = WorkflowManager.getInstance();
	}

	/**
	 * Formats each mail queued at or after index before as BCC, subject and body; the pool's list
	 * is shared by all tests, so only mails from the test's own actions are compared.
	 */
	private static List<String> mailsSince(int before) {
		List<String> mails = new ArrayList<String>();
		List<MailAction> all = MailPersistentPool.getPool().getActions();
		for (MailAction mail : all.subList(before, all.size())) {
			mails.add(mail.getAddressBCC() + ": " + mail.getSubject() + ": " + mail.getBody());
		}
		return mails;
	}

	/**
	 * Starts a Purchase instance as "ana"; each test passes its own business id.
	 */
	private static WorkflowAPIInstance newPurchase(String businessID) throws Exception {
		return manager.newWorkflowInstance(PurchaseWorkflow.class, new WorkflowExecutionContext(PurchaseWorkflow.contextOf("ana")), businessID, true);
	}

	@Test
	public void newMessagesAndFilesAreMailed() throws Exception {
		WorkflowAPIInstance instance = newPurchase("m1");
		int before = MailPersistentPool.getPool().getActions().size();

		instance.addMessage(MessageType.INFO, "Hello", null, null, null, new WorkflowExecutionContext(PurchaseWorkflow.contextOf("ana")));
		// The instance's file bundle has a single file row, which singleValue fetches; it gets a
		// document id before the upload is reported.
		FileBundleInstanceFile file = FileBundleInstanceFile.getDataSetInstance().query()
				.equals(FileBundleInstanceFile.FK().fileBundleInstance().ID(), instance.getWorkflowInstanceRecord().getFileBundleInstanceId().toString()).singleValue();
		file.setDocumentId(77L);
		FileBundleManager.getInstance().reportUpload(PurchaseWorkflow.contextOf("ana"), file);

		// The posted message and the reported upload each queue one mail, to different BCC lists.
		assertEquals(List.of("clerks@example.org: New message: Message: Hello", "managers@example.org: New file: Document 77"), mailsSince(before));
	}

	@Test
	public void stageAndStageACLsByProfile() throws Throwable {
		WorkflowAPIInstance instance = newPurchase("s2");
		// "rui" is given the stage even in the initial draft state.
		assertEquals(PurchaseStage.ID, instance.getStage(new WorkflowExecutionContext(PurchaseWorkflow.contextOf("rui"))));
		instance.executeAction(PurchaseWorkflow.contextOf("ana"), "submit");

		DIFContext rui = PurchaseWorkflow.contextOf("rui");
		DIFContext ana = PurchaseWorkflow.contextOf("ana");
		assertEquals(PurchaseStage.ID, manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getStage(new WorkflowExecutionContext(rui)));
		// "admin" holds no profile on the instance, so no stage is returned.
		assertNull(manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getStage(new WorkflowExecutionContext(PurchaseWorkflow.contextOf("admin"))));
		// In review the stage is read-only for "ana" but not for "rui".
		assertFalse(instance.hasStageACLReadonly(rui, PurchaseStage.ID));
		assertTrue(instance.hasStageACLReadonly(ana, PurchaseStage.ID));

		// An order instance started with a null context; after "step" stage access goes the other
		// way, to "rui" and not "ana".
		WorkflowAPIInstance order = manager.newWorkflowInstance(OrderWorkflow.class, null, Order.getDataSetInstance().insert(new Order()).getId().toString(), false);
		order.executeAction(ana, "step");
		assertEquals(PurchaseStage.ID, manager.getWorkflowInstance(order.getWorkflowInstanceID()).getStage(new WorkflowExecutionContext(rui)));
		assertNull(manager.getWorkflowInstance(order.getWorkflowInstanceID()).getStage(new WorkflowExecutionContext(ana)));

		// The context gets a stage instance and the instance id parameter before the mode is
		// queried; the mode is off until activateWorkflowStageReadonlyMode sets it on this
		// context.
		rui.setStageInstance(new PurchaseStage());
		rui.getRequest().addParameter("workflowInstanceID", instance.getWorkflowInstanceID().toString());
		assertFalse(WorkflowManager.isWorkflowStageReadonlyMode(rui));
		WorkflowManager.activateWorkflowStageReadonlyMode(rui);
		assertTrue(WorkflowManager.isWorkflowStageReadonlyMode(rui));
	}

	@Test
	public void virtualUserFromMailLinkHash() throws Exception {
		Order order = new Order();
		WorkflowAPIInstance instance = manager.newWorkflowInstance(OrderWorkflow.class, null, Order.getDataSetInstance().insert(order).getId().toString(), false);
		// The hash is built in the system context from the first SupplierProfile instance, the
		// same value a mail link carries in wfHash.
		WorkflowExecutionContext system = WorkflowExecutionContext.getSystemContext();
		String hash = WorkflowVirtualUser.getVirtualUserHashForURL(system,
				instance.getProfileInstancesInfo(instance, system, instance.getWorkflow().getProfileDefinitionByBusinessID("SupplierProfile")).get(0));
		// Looked up by name in the IoC registry, as the host does.
		IDIFInterceptorBeforeDispatch interceptor = DIFIoCRegistry.getRegistry().getImplementation(IDIFInterceptorBeforeDispatch.class, "WorkflowDIFInterceptorBeforeDispatch");

		DIFContext request = new DIFContext();
		request.getRequest().addParameter("wfHash", hash);
		request.getRequest().addParameter("workflowInstanceId", instance.getWorkflowInstanceID().toString());
		// A valid hash plus the instance id makes the interceptor put a virtual user in the
		// session, carrying the profile instance's name and SupplierProfile as its only profile.
		interceptor.dispatchBefore(request);
		WorkflowVirtualUser user = (WorkflowVirtualUser) request.getSession().getUser();
		assertEquals("Acme", user.getName());
		assertEquals(List.of("SupplierProfile"), user.getWorkflowProfiles());

		request = new DIFContext();
		// An unreadable hash with no instance id must leave the session logged out without
		// throwing.
		request.getRequest().addParameter("wfHash", "not-a-hash");
		interceptor.dispatchBefore(request);
		assertFalse(request.getSession().isLogged());
	}

	@Test
	public void submittedActionRunsWithResultMessage() throws Exception {
		IDIFInterceptorFormSubmit interceptor = DIFIoCRegistry.getRegistry().getImplementation(IDIFInterceptorFormSubmit.class, "WorkflowDIFInterceptorAfterFormSubmit");
		WorkflowAPIInstance instance = newPurchase("big3");

		DIFContext ana = PurchaseWorkflow.contextOf("ana");
		// Both hidden form fields are encrypted with DIFEncryptator, as a submitted form carries
		// them.
		ana.getRequest().addParameter("_formsubmitworkflowinstanceid", DIFEncryptator.getEncryptator().encrypt(instance.getWorkflowInstanceID().toString()));
		ana.getRequest().addParameter("_formsubmitworkflowstateactionid", DIFEncryptator.getEncryptator().encrypt("submit"));
		// Any parameter error, here an empty error list for amount, stops the action, so the state
		// stays "draft".
		ParameterErrors rejected = new ParameterErrors();
		rejected.getErrors().put("amount", new ParameterErrorList());
		interceptor.doAfterSubmitHandler(ana, rejected);
		assertEquals("draft", manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getState().getStateRecord().getKeyword());
		// With no errors "submit" runs, the instance moves to "review", and an info result message
		// is set on the context.
		interceptor.doAfterSubmitHandler(ana, new ParameterErrors());
		assertEquals("review", manager.getWorkflowInstance(instance.getWorkflowInstanceID()).getState().getStateRecord().getKeyword());
		assertEquals(List.of("info: Notice: The action \"Submit\" was executed"), ana.getResultMessages());

		DIFContext rui = PurchaseWorkflow.contextOf("rui");
		rui.getRequest().addParameter("_formsubmitworkflowinstanceid", DIFEncryptator.getEncryptator().encrypt(instance.getWorkflowInstanceID().toString()));
		rui.getRequest().addParameter("_formsubmitworkflowstateactionid", DIFEncryptator.getEncryptator().encrypt("approve"));
		// "approve" on this instance leaves it in review, which the interceptor reports as a
		// warning naming the state.
		interceptor.doAfterSubmitHandler(rui, new ParameterErrors());
		assertEquals(List.of("warn: Notice: The action was executed and the process stays in the state Review"), rui.getResultMessages());
	}

	@Test
	public void documentInAWorkflowCategoryStartsAnInstance() throws Exception {
		DocumentCategory category = new DocumentCategory();
		// The category is linked to the active Purchase workflow, found by business class id.
		category.setWorkflow(Workflow.getDataSetInstance().query().equals("businessClassId", "Purchase").equals("isActive", "true").singleValue());
		category = DocumentCategory.getDataSetInstance().insert(category);

		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setName("request.pdf");
		document.setDocumentCategoryId(category.getId());
		// Adding a document in that category is what starts the instance.
		document = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).addDocument(document, PurchaseWorkflow.contextOf("ana"));

		Documents record = Documents.getInstance(document.getId());
		// The stored document is hidden from viewing and points at the new instance, whose
		// business id is the document id and whose state is the initial "draft".
		assertFalse(record.isIsViewable());
		WorkflowAPIInstance instance = manager.getWorkflowInstance(record.getWorkflowInstanceId());
		assertEquals(document.getId().toString(), instance.getWorkflowInstanceRecord().getBusinessId());
		assertEquals("draft", instance.getState().getStateRecord().getKeyword());
	}
}
