package pt.bratevex.dif.rules.objects;

/**
 * Base of every rules system descriptor: a name and a description.
 */
public abstract class AbstractDescriptor {

	private String description;

	private String name;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
