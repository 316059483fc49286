package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.workflow.actions.WorkflowActionResult;
import pt.bratevex.dif.workflow.definition.AvailableStateAction;
import pt.bratevex.dif.workflow.exceptions.WorkflowCanNotCreateInstanceException;
import pt.bratevex.dif.workflow.fixtures.PurchaseWorkflow;

public class WorkflowInstanceTest {

	private static WorkflowManager manager;

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
		manager = WorkflowManager.getInstance();
	}

	private static WorkflowAPIInstance newInstance(String user, String businessID) throws Exception {
		return manager.newWorkflowInstance(PurchaseWorkflow.class, new WorkflowExecutionContext(PurchaseWorkflow.contextOf(user)), businessID, true);
	}

	@Test
	public void createInstance() throws Exception {
		try {
			newInstance("rui", "p1");
			fail();
		} catch (WorkflowCanNotCreateInstanceException e) {
		}
		WorkflowAPIInstance instance = newInstance("ana", "p1");
		assertEquals("draft", instance.getState().getStateRecord().getKeyword());
		assertNotNull(instance.getWorkflowInstanceRecord().getConversationId());
		assertNotNull(instance.getWorkflowInstanceRecord().getFileBundleInstanceId());
		System.out.println("MESSAGES " + instance.getMessages().get(0).getMessage() + " " + WorkflowMessages.getMessage(instance.getMessages().get(0).getMessage(), "pt"));

		instance = newInstance("ana", "express1");
		assertEquals("review", instance.getState().getStateRecord().getKeyword());
	}

	@Test
	public void executeActions() throws Throwable {
		WorkflowAPIInstance instance = newInstance("ana", "small2");
		DIFContext ana = PurchaseWorkflow.contextOf("ana");
		DIFContext rui = PurchaseWorkflow.contextOf("rui");
		List<String> names = new ArrayList<String>();
		for (AvailableStateAction action : instance.getAvailableActions(new WorkflowExecutionContext(ana), false)) names.add(action.getStateActionDefinition().getStateActionRecord().getKeyword());
		System.out.println("ANA ACTIONS " + names);
		WorkflowActionResult result = instance.executeAction(ana, "submit");
		System.out.println("RESULT " + result.getState() + " " + result.getMessage());
		assertEquals("review", instance.getState().getStateRecord().getKeyword());
		result = instance.executeAction(rui, "reject");
		System.out.println("REJECT " + result.getState() + " " + result.getMessage());
		result = instance.executeAction(rui, "check");
		System.out.println("AUDIT " + result.getState() + " " + instance.getState().getStateRecord().getKeyword());
		result = instance.executeAction(rui, "finish");
		System.out.println("FINISH " + result.getState() + " " + instance.getState().getStateRecord().getKeyword());
		result = instance.executeAction(rui, "approve");
		System.out.println("APPROVE " + result.getState() + " " + instance.getState().getStateRecord().getKeyword());
		System.out.println("EXECUTED " + instance.isActionExecuted("review", "approve"));
	}
}
