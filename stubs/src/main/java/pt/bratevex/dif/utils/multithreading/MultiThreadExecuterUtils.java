package pt.bratevex.dif.utils.multithreading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the framework's thread pools, on java.util.concurrent: daemon threads; a task's
 * failure is logged.
 */
public class MultiThreadExecuterUtils {

	public static IMultiThreadExecutor newExecutionPool(final String name, int threads) {
		final ExecutorService executor = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
		final List<Future<?>> submitted = new ArrayList<Future<?>>();

		return new IMultiThreadExecutor() {

			public synchronized void submitTask(ITask task) {
				submitted.add(executor.submit(() -> {
					try {
						task.executeLogic();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}));
			}

			public void waitForAllThreadsToFinish() {
				List<Future<?>> tasks;
				synchronized (this) {
					tasks = new ArrayList<Future<?>>(submitted);
				}
				for (Future<?> task : tasks) {
					try {
						task.get();
					} catch (InterruptedException | ExecutionException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
	}
}
