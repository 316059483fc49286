package pt.bratevex.dif.utils.multithreading;

/**
 * Stand-in for the framework's thread pool.
 */
public interface IMultiThreadExecutor {

	void submitTask(ITask task);

	void waitForAllThreadsToFinish();
}
