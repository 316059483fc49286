package pt.bratevex.dif.utils.multithreading;

/**
 * Stand-in for the framework's task run by a thread pool.
 */
public interface ITask {

	void executeLogic() throws Exception;
}
