package pt.bratevex.dif.utils.jobs;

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

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Runs the work once; a failure is logged.
	 */
	public void run() {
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
