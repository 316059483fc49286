package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's generated attribute paths (an entity's FK() builders): a dotted path
 * from the entity, e.g. "workflow.id".
 */
public class AttributePath {

	private final String path;

	protected AttributePath(String path) {
		this.path = path;
	}

	protected String path(String attribute) {
		return path == null ? attribute : path + "." + attribute;
	}

	@Override
	public String toString() {
		return path;
	}
}
