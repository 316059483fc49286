package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's sequential ID generator: the IDs after the start value, in order.
 */
public class IDGeneratorSequencial {

	private long last;

	public IDGeneratorSequencial(Long start) {
		this.last = start;
	}

	public synchronized Long next() {
		return ++last;
	}
}
