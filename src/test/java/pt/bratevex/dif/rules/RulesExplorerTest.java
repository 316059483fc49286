/*
 * Checks the rules explorer stage served by a DEMManagerImpl after one framework start: the tree
 * it builds of execution rule groups, evaluation rule groups and flows, and the grid records its
 * list AJAX call returns for a selected tree item. Child item IDs carry a prefix naming the node
 * kind, then the unique name.
 */
package pt.bratevex.dif.rules;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.entities.system.admin.rules.RulesExplorer;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.TreeItemDefinition;
import pt.bratevex.dif.startup.DIFStartup;

public class RulesExplorerTest {

	private static final DEMManagerImpl host = new DEMManagerImpl();

	@BeforeClass
	public static void start() throws Exception {
		DIFStartup.start();
	}

	private static List<String> ids(List<TreeItemDefinition> items) {
		List<String> ids = new ArrayList<String>();
		for (TreeItemDefinition item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	/**
	 * Builds a fresh context whose request carries selectedItem, creates the stage in it, calls
	 * its list AJAX method and returns the records array of the JSON reply.
	 */
	private static JSONArray list(String selectedItem) throws Exception {
		DIFContext context = new DIFContext();
		context.getRequest().addParameter("selectedItem", selectedItem);
		RulesExplorer stage = host.getStageInstance(RulesExplorer.class, context);
		return new JSONObject(((IJSONResponse) host.callAJAX(stage, "list")).toJSONString()).getJSONArray("records");
	}

	@Test
	public void treeOfExecutionsRulesAndFlows() throws Exception {
		List<TreeItemDefinition> items = host.getStageInstance(RulesExplorer.class, new DIFContext()).getItems();

		assertEquals(List.of("executions", "rules", "flows"), ids(items));
		assertEquals("Rules", items.get(1).getName());
		List<String> groups = ids(items.get(0).getItems());
		// Sorted so the check does not depend on the order of root groups.
		groups.sort(null);
		assertEquals(List.of("execGroup:difworkflowrules", "execGroup:orderactionrules", "execGroup:orderrules", "execGroup:purchaserules"), groups);
		TreeItemDefinition execOrders = items.get(0).getItems().get(ids(items.get(0).getItems()).indexOf("execGroup:orderrules"));
		// Rule subgroups nest under their parent group in both the executions and rules branches.
		assertEquals(List.of("execGroup:orderrules.shippingrules"), ids(execOrders.getItems()));
		TreeItemDefinition orders = items.get(1).getItems().get(ids(items.get(1).getItems()).indexOf("ruleGroup:orderrules"));
		assertEquals(List.of("ruleGroup:orderrules.shippingrules"), ids(orders.getItems()));
		List<String> flows = ids(items.get(2).getItems());
		flows.sort(null);
		// Flows appear flat: the nested refund flow sits beside the root flows.
		assertEquals(List.of("flow:checkout", "flow:checkout.refundflow", "flow:orderflow"), flows);
	}

	@Test
	public void listGridOfSelectedItem() throws Exception {
		JSONArray records = list("ruleGroup:orderrules");
		assertEquals(1, records.length());
		// The rules branch lists only evaluation rules, so orderrules shows isLarge but not
		// approve; names are rendered bold.
		assertEquals("isLarge", records.getJSONObject(0).getString("id"));
		assertEquals("<b>Is large</b>", records.getJSONObject(0).getString("name"));
		assertEquals("Evaluation rule", records.getJSONObject(0).getString("type"));

		records = list("execGroup:orderrules");
		assertEquals(1, records.length());
		// Execution rules show their condition rule under the name, negated here with a leading !.
		assertEquals("<b>Approve</b><br><i>[Condition: !orderrules islarge]</i>", records.getJSONObject(0).getString("name"));
		assertEquals("Execution rule", records.getJSONObject(0).getString("type"));

		records = list("execGroup:orderrules.shippingrules");
		assertEquals(1, records.length());
		assertEquals("ship", records.getJSONObject(0).getString("id"));

		records = list("flow:checkout.refundflow");
		assertEquals("refund", records.getJSONObject(0).getString("id"));
		assertEquals("Refunds an order", records.getJSONObject(0).getString("description"));
		assertEquals("Flow action", records.getJSONObject(0).getString("type"));

		// The top-level rules node itself yields no records.
		assertEquals(0, list("rules").length());
	}
}
