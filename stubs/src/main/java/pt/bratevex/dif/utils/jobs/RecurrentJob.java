package pt.bratevex.dif.utils.jobs;

import pt.bratevex.utils.config.ConfigurationException;

/**
 * Stand-in for the framework's recurrent job: run by the jobs manager every interval.
 */
public abstract class RecurrentJob extends DIFJob {

	protected RecurrentJob(String owner, String name) {
		super(owner, name);
	}

	protected abstract Long getDefaultRunIntervalInSeconds() throws ConfigurationException;
}
