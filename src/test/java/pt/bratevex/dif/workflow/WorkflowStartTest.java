/*
 * Checks that startup stores one Workflow record for the ExpenseClaim business version and
 * activates it. It then checks that rebuilding the manager with the same version stores nothing
 * new. Finally, raising the static businessVersion makes the next rebuilt manager store a second
 * record, activate it and deactivate the first. The database and the static field keep their state
 * across these steps and for the rest of the JVM.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.example.ExpenseClaimWorkflow;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.startup.DIFStartup;

public class WorkflowStartTest {

	private static List<Workflow> versions() throws Exception {
		// The records are sorted by ascending id, so index 0 is the oldest stored version; the
		// assertions below rely on that order.
		return Workflow.getDataSetInstance().query().equals("businessClassId", "ExpenseClaim").sortBy("id", SortMode.ASCENDING).asList();
	}

	@Test
	public void startPersistsAndActivatesNewBusinessVersionsOnly() throws Exception {
		DIFStartup.start();
		List<Workflow> versions = versions();
		assertEquals(1, versions.size());
		assertEquals(Long.valueOf(1), versions.get(0).getBusinessVersion());
		assertTrue(versions.get(0).isIsActive());
		IWorkflow workflow = WorkflowManager.getInstance().getWorkflow("ExpenseClaim");
		// List.copyOf keeps the iteration order of keySet, so this checks the order of the state
		// keywords as well as the keywords themselves.
		assertEquals(List.of("draft", "review", "approved", "rejected"), List.copyOf(workflow.getActiveDefinition().getStates().keySet()));

		// The manager is reset and rebuilt with an unchanged business version; the count staying
		// at 1 shows that version is not stored twice.
		WorkflowManager.resetInstance();
		WorkflowManager.getInstance();
		assertEquals(1, versions().size());

		ExpenseClaimWorkflow.businessVersion = 2L;
		WorkflowManager.resetInstance();
		WorkflowManager.getInstance();
		versions = versions();
		assertEquals(2, versions.size());
		assertFalse(versions.get(0).isIsActive());
		assertEquals(Long.valueOf(2), versions.get(1).getBusinessVersion());
		assertTrue(versions.get(1).isIsActive());
		// The workflow object was fetched before the resets, so the refresh-cache getter is what
		// makes it read version 2.
		assertEquals(Long.valueOf(2), workflow.getActiveDefinitionRefreshCache().getBusinessVersion());
	}
}
