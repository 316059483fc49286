/*
 * Recurrent job that, on each run, has the workflow manager singleton validate time-based events;
 * its default interval is 300 seconds.
 */
package pt.bratevex.dif.workflow;

import pt.bratevex.dif.utils.jobs.RecurrentJob;
import pt.bratevex.utils.config.ConfigurationException;

public class WorkflowTimeEventsJob extends RecurrentJob {

	public WorkflowTimeEventsJob() {

		super("System (DIF)", "Workflow Manager: Execute time based triggered actions");
		setDescription("Will look for actions with time based events that hare due to execute.");
	}

	@Override
	protected boolean executeEachTime() throws Exception {

		WorkflowManager.getInstance().validateTimeEvents();
		// Success is reported unconditionally; failures surface only as exceptions thrown by
		// validateTimeEvents.
		return true;
	}

	@Override
	protected Long getDefaultRunIntervalInSeconds() throws ConfigurationException {

		return 5L * 60; // executed every 5 minutes
	}
}
