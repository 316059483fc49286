package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's tree item: an id, a label and the child items the tree shows.
 */
public class TreeItemDefinition {

	private final String id;

	private List<TreeItemDefinition> items = new ArrayList<TreeItemDefinition>();

	private final String name;

	public TreeItemDefinition(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public List<TreeItemDefinition> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}

	public void setItems(List<TreeItemDefinition> items) {
		this.items = items;
	}
}
