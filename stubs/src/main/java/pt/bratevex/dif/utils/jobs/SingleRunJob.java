package pt.bratevex.dif.utils.jobs;

/**
 * Stand-in for the framework's single run job: started once on its own thread.
 */
public abstract class SingleRunJob extends DIFJob {

	private final boolean daemon;

	public SingleRunJob(String name, boolean daemon) {
		super(null, name);
		this.daemon = daemon;
	}

	public void start() {
		Thread thread = new Thread(this, getName() == null ? "DIF single run job" : getName());
		thread.setDaemon(daemon);
		thread.start();
	}
}
