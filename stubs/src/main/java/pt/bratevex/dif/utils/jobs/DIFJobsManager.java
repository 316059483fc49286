package pt.bratevex.dif.utils.jobs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the framework's jobs manager: a recurrent job runs on a daemon thread every interval
 * (the first time after one interval), any other job runs once.
 */
public class DIFJobsManager {

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "DIF jobs");
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized DIFJob addJob(DIFJob job) {
		try {
			if (job instanceof RecurrentJob) {
				long interval = ((RecurrentJob) job).getDefaultRunIntervalInSeconds();
				scheduler.scheduleWithFixedDelay(job, interval, interval, TimeUnit.SECONDS);
			} else {
				scheduler.execute(job);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return job;
	}
}
