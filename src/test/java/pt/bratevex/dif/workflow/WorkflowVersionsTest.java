/*
 * Runs one scenario over the Versioned workflow. Three instances start on version 1: one left
 * open, one with version upgrades turned off, and one moved on by a clerk's "send". With
 * auto-activation set to "NO", raising the static businessVersion and rebuilding the manager
 * stores version 2 inactive. Activating it with migration then moves only the open instance. Later
 * steps show that instances left on older versions still run, that deleting an instance removes
 * its conversation, and how single and whole-class version deletes behave. The configuration and
 * businessVersion changes are never undone.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import pt.bratevex.dif.dem.managers.impl.model.data.Conversation;
import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.workflow.fixtures.PurchaseWorkflow;
import pt.bratevex.dif.workflow.fixtures.VersionedWorkflow;

/**
 * Versions of a workflow: activation with migration of open instances, access to instances of
 * every version, and the deletes.
 */
public class WorkflowVersionsTest {

	private static List<Workflow> versions(String businessClassID) throws Exception {
		return Workflow.getDataSetInstance().query().equals("businessClassId", businessClassID).sortBy("id", SortMode.ASCENDING).asList();
	}

	private static Long versionOf(WorkflowAPIInstance instance) throws Exception {
		// The record's workflow ID is the ID of the Workflow version record the instance belongs
		// to, which is how migration is observed.
		return WorkflowInstance.getInstance(instance.getWorkflowInstanceID()).getWorkflowId();
	}

	/**
	 * A clerk sees and runs "send" on a fresh load of the instance.
	 */
	private static void clerkSends(WorkflowAPIInstance instance) throws Throwable {
		WorkflowAPIInstance loaded = WorkflowManager.getInstance().getWorkflowInstance(instance.getWorkflowInstanceID());
		WorkflowExecutionContext clerk = new WorkflowExecutionContext(PurchaseWorkflow.contextOf("ana"));
		// The clerk's first available action must be "send"; any later actions in the list are not
		// checked.
		assertEquals("send", loaded.getAvailableActions(clerk, false).get(0).getStateActionDefinition().getStateActionRecord().getKeyword());
		assertTrue(loaded.executeAction(clerk, "send").isSuccess());
	}

	@Test
	public void activateMigrateAndDelete() throws Throwable {
		DIFStartup.start();
		WorkflowManager manager = WorkflowManager.getInstance();
		// Index 0 is version 1 because of the ascending id sort.
		Long v1 = versions("Versioned").get(0).getId();

		WorkflowAPIInstance open = manager.newWorkflowInstance(VersionedWorkflow.class, null, "open", false);
		WorkflowAPIInstance frozen = manager.newWorkflowInstance(VersionedWorkflow.class, null, "frozen", false);
		WorkflowInstance frozenRecord = frozen.getWorkflowInstanceRecord();
		// Saved through update so the flag survives the fresh loads made in later steps.
		frozenRecord.setAllowVersionUpgrade(false);
		WorkflowInstance.getDataSetInstance().update(frozenRecord);
		WorkflowAPIInstance sent = manager.newWorkflowInstance(VersionedWorkflow.class, null, "sent", false);
		// Once "send" has run, this instance stays on version 1 after migration, like the frozen
		// one.
		clerkSends(sent);

		// With this setting the rebuilt manager stores version 2 without activating it.
		WorkflowConfiguration.getInstance().setAutoActivateNewWorkflowBusinessVersions("NO");
		VersionedWorkflow.businessVersion = 2L;
		WorkflowManager.resetInstance();
		manager = WorkflowManager.getInstance();
		Workflow v2 = versions("Versioned").get(1);
		assertFalse(v2.isIsActive());

		// The second argument asks for migration of open instances; here only the untouched open
		// instance is moved.
		manager.activateWorkflowVersion(v2, true);
		assertEquals(List.of(false, true), List.of(Workflow.getInstance(v1).isIsActive(), Workflow.getInstance(v2.getId()).isIsActive()));
		assertEquals(v2.getId(), versionOf(open));
		WorkflowState state = WorkflowState.getInstance(WorkflowInstance.getInstance(open.getWorkflowInstanceID()).getWorkflowStateId());
		// The migrated instance now points at the "draft" state record of version 2, not the one
		// of version 1.
		assertEquals(List.of("draft", v2.getId()), List.of(state.getKeyword(), state.getWorkflowId()));
		assertEquals(v1, versionOf(frozen));
		assertEquals(v1, versionOf(sent));
		// Created after activation, so it starts on version 2; it later runs "send" while version
		// 3 exists but is inactive.
		WorkflowAPIInstance current = manager.newWorkflowInstance(VersionedWorkflow.class, null, "current", false);

		Long conversationID = open.getWorkflowInstanceRecord().getConversationId();
		manager.deleteWorkflowInstance(WorkflowInstance.getInstance(open.getWorkflowInstanceID()));
		assertNull(WorkflowInstance.getInstance(open.getWorkflowInstanceID()));
		// Deleting the instance also deleted its conversation.
		assertNull(Conversation.getInstance(conversationID));

		VersionedWorkflow.businessVersion = 3L;
		WorkflowManager.resetInstance();
		WorkflowManager.getInstance();
		Workflow v3 = versions("Versioned").get(2);
		assertFalse(v3.isIsActive());
		// The frozen instance, still on version 1, can run "send" after versions 2 and 3 were
		// stored.
		clerkSends(frozen);
		clerkSends(current);
		// Deleting the inactive version 3 leaves the records of versions 1 and 2.
		WorkflowManager.getInstance().deleteWorkflowVersion(v3);
		assertEquals(2, versions("Versioned").size());

		WorkflowManager.deleteAllWorkflowVersions("Timed", false);
		assertTrue(versions("Timed").isEmpty());
		// With true, the frozen instance's record is also gone afterwards; for the false call
		// above only the removal of the version records is checked.
		WorkflowManager.deleteAllWorkflowVersions("Versioned", true);
		assertTrue(versions("Versioned").isEmpty());
		assertNull(WorkflowInstance.getInstance(frozen.getWorkflowInstanceID()));
	}
}
