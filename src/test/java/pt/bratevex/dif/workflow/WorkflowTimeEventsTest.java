/*
 * Starts the framework once and shares one WorkflowManager between both tests, each creating fresh
 * TimedWorkflow instances under distinct names. The first test computes each timed action's target
 * date and compares it with offsets from the instance start date or with the fixture's date
 * constants. The second test backdates one instance's start and runs the time events job twice. It
 * checks that only that instance moves on, first staying in "waiting" with "once" executed and
 * then reaching "done". Meanwhile an untouched instance and one moved to "listening" stay where
 * they are.
 */
package pt.bratevex.dif.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.startup.DIFStartup;
import pt.bratevex.dif.workflow.definition.WorkflowActionTriggers;
import pt.bratevex.dif.workflow.fixtures.TimedWorkflow;
import pt.bratevex.utils.common.DateUtils;

/**
 * Timed actions: their target dates, the pending time event flag and the time events job.
 */
public class WorkflowTimeEventsTest {

	/**
	 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private static WorkflowManager manager;

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
		manager = WorkflowManager.getInstance();
	}

	private static Date target(WorkflowAPIInstance instance, String action) throws Exception {
		// Only "dayOfMonth" is looked up in the "calendar" state; every other action name is
		// looked up in "waiting", so an action placed in another state needs its own branch here.
		String state = action.equals("dayOfMonth") ? "calendar" : "waiting";
		// Resolves the action's record through the instance's workflow definition and asks the
		// trigger code for its date; the result can be null, as the second test shows once "once"
		// has run.
		return WorkflowActionTriggers.getTargetDateForTriggerStateAction(instance, instance.getWorkflow().getState(state).getAction(action).getStateActionRecord());
	}

	private static WorkflowAPIInstance reload(WorkflowAPIInstance instance) throws Exception {
		// Loads the instance again through the manager, so its state and executed actions are what
		// the job stored, not the copy held in memory.
		return manager.getWorkflowInstance(instance.getWorkflowInstanceID());
	}

	@Test
	public void targetDatesOfEachTriggerKind() throws Exception {
		WorkflowAPIInstance instance = manager.newWorkflowInstance(TimedWorkflow.class, null, "t1", false);
		long start = instance.getWorkflowInstanceRecord().getStartDate().getTime();

		// 30000 ms is 30 seconds, 600000 ms is 10 minutes.
		assertEquals(start + 30000, target(instance, "seconds").getTime());
		assertEquals(start + 600000, target(instance, "minutes").getTime());
		assertEquals(start + 2 * HOUR, target(instance, "hours").getTime());
		assertEquals(start + 72 * HOUR, target(instance, "days").getTime());
		// Deadline triggers count from the fixture's DEADLINE, not from the start: 48 hours before
		// it here and 3 hours after it below.
		assertEquals(TimedWorkflow.DEADLINE.getTime() - 48 * HOUR, target(instance, "beforeDeadline").getTime());
		assertEquals(TimedWorkflow.DEADLINE.getTime() + 3 * HOUR, target(instance, "afterDeadline").getTime());
		assertEquals(TimedWorkflow.ON_DATE.getTime(), target(instance, "onDate").getTime());

		Calendar dayOfMonth = Calendar.getInstance();
		dayOfMonth.setTime(target(instance, "dayOfMonth"));
		// Only the day and the month are checked, so the year the trigger picks is not pinned.
		assertEquals(15, dayOfMonth.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MAY, dayOfMonth.get(Calendar.MONTH));

		Calendar businessDays = Calendar.getInstance();
		businessDays.setTime(DateUtils.addWorkingDays(new Date(start), 5));
		// The expected date is 23:59:59 on the fifth working day after the start. Both sides are
		// divided by 1000 because the milliseconds of the start remain in this Calendar.
		businessDays.set(Calendar.HOUR_OF_DAY, 23);
		businessDays.set(Calendar.MINUTE, 59);
		businessDays.set(Calendar.SECOND, 59);
		assertEquals(businessDays.getTimeInMillis() / 1000, target(instance, "businessDays").getTime() / 1000);
	}

	/**
	 * Fails the test if it runs longer than 20 seconds.
	 */
	@Test(timeout = 20000)
	public void timeEventsJobRunsDueActionsOnly() throws Throwable {
		WorkflowAPIInstance due = manager.newWorkflowInstance(TimedWorkflow.class, null, "t2", false);
		WorkflowAPIInstance notDue = manager.newWorkflowInstance(TimedWorkflow.class, null, "t3", false);
		WorkflowAPIInstance listening = manager.newWorkflowInstance(TimedWorkflow.class, null, "t4", false);
		// The "listen" action moves this instance to "listening", yet it still reports a pending
		// time event.
		listening.executeAction(WorkflowExecutionContext.getSystemContext(), "listen");
		assertTrue(WorkflowInstance.getInstance(due.getWorkflowInstanceID()).isHasPendingTimeEvent());
		assertTrue(WorkflowInstance.getInstance(listening.getWorkflowInstanceID()).isHasPendingTimeEvent());

		WorkflowInstance record = due.getWorkflowInstanceRecord();
		// Only this record's start is moved one minute back, so in the job runs below only it has
		// a due action; notDue and listening keep their fresh start dates.
		record.setStartDate(new Timestamp(System.currentTimeMillis() - 60000));
		WorkflowInstance.getDataSetInstance().update(record);

		// The first run executes "once" and leaves the instance in "waiting". Afterwards "once"
		// has no target date, so it is not scheduled again.
		new WorkflowTimeEventsJob().run();
		due = reload(due);
		assertEquals("waiting", due.getState().getStateRecord().getKeyword());
		assertTrue(due.isActionExecuted("waiting", "once"));
		assertNull(target(due, "once"));

		// A second run is needed to reach "done"; after it the pending time event flag is cleared.
		new WorkflowTimeEventsJob().run();
		assertEquals("done", reload(due).getState().getStateRecord().getKeyword());
		assertFalse(WorkflowInstance.getInstance(due.getWorkflowInstanceID()).isHasPendingTimeEvent());
		assertEquals("waiting", reload(notDue).getState().getStateRecord().getKeyword());
		assertFalse(reload(notDue).isActionExecuted("waiting", "once"));
		assertEquals("listening", reload(listening).getState().getStateRecord().getKeyword());

		WorkflowInstance deleted = notDue.getWorkflowInstanceRecord();
		manager.deleteWorkflowInstance(deleted);
		// Validating the time events of a deleted record is only required to finish without an
		// exception; nothing is asserted.
		manager.validateTimeEvents(deleted);
	}
}
