package pt.bratevex.dif.utils.jobs;

import pt.bratevex.dif.utils.logging.DIFLogger;

/**
 * Stand-in for the framework's job: a piece of work that the jobs manager runs on its own thread.
 */
public abstract class DIFJob implements Runnable {

	private String description;

	private final String name;

	private final String owner;

	protected DIFJob(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * The job's work.
	 * 
	 * @return whether it went well
	 */
	protected abstract boolean executeEachTime() throws Exception;

	public String getName() {
		return name;
	}

	/**
	 * Runs the work once; a failure is logged.
	 */
	public void run() {
		DIFLogger.getLogger().debug("Job " + owner + ": " + name + " (" + description + ")");
		try {
			executeEachTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
