/*
 * Checks the rules engine after one framework start per class: the registered and enhanced rule
 * groups and flows, evaluation and execution of rules by ID with context maps, flow action
 * execution, and instances built from positional context parameters. The fixtures' context
 * parameter is limit, and order(limit, amount) supplies it together with an amount in each case.
 */
package pt.bratevex.dif.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.condegen.IContextParameters;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.exceptions.rules.ConditionRuleInvalidException;
import pt.bratevex.dif.rules.exceptions.rules.RuleDoesNotExistException;
import pt.bratevex.dif.rules.fixtures.CheckoutFlow;
import pt.bratevex.dif.rules.fixtures.OrderRules;
import pt.bratevex.dif.rules.objects.AbstractDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFStartup;

public class RulesEngineTest {

	private static IFlowManager flowManager;

	private static IRulesManager rulesManager;

	@BeforeClass
	public static void start() throws Exception {
		// Started once for the class; the managers are read only after start has registered them.
		DIFStartup.start();
		rulesManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
		flowManager = DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);
	}

	/**
	 * Context map keyed limit and amount, holding the two given values.
	 */
	private static Map<String, Object> order(int limit, int amount) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("limit", limit);
		params.put("amount", amount);
		return params;
	}

	private static List<String> names(List<? extends AbstractDescriptor> descriptors) {
		List<String> names = new ArrayList<String>();
		for (AbstractDescriptor descriptor : descriptors) {
			names.add(descriptor.getName());
		}
		return names;
	}

	@Test
	public void startRegistersAndEnhancesGroupsAndFlows() {
		List<String> roots = names(rulesManager.getRootRuleGroups());
		Collections.sort(roots);
		// Group names are stored lower-cased; sorting makes the check independent of registration
		// order.
		assertEquals(List.of("difworkflowrules", "orderactionrules", "orderrules", "purchaserules"), roots);
		// Rule IDs are looked up ignoring case, and condition rule names come back lower-cased.
		assertEquals("difworkflowrules.canfreezeworkflowinstance", rulesManager.getRule("DIFWorkflowRules.freezeWorkflowInstance").getConditionRuleName());
		RuleGroupDescriptor orders = rulesManager.getRuleGroup("orderrules");
		// The registered class is a generated one named after the fixture with Impl appended.
		assertEquals(OrderRules.class.getName() + "Impl", orders.getClazz().getName());
		assertEquals(List.of("orderrules.shippingrules"), List.of(orders.getRuleGroups().get(0).getUniqueName()));
		assertEquals(List.of("checkout", "orderflow"), names(flowManager.getRootFlowGroups()));
		assertEquals(CheckoutFlow.class.getName() + "Impl", flowManager.getFlow("checkout").getClazz().getName());
		// The enhancer found limit as checkout's only context parameter.
		assertEquals(List.of("limit"), flowManager.getFlow("checkout").getContextParameters());

		List<String> issues = UsageIssuesManagerImpl.getInstance().getIssues();
		// Startup records exactly one usage issue, the duplicate isFree rule in the shipping
		// subgroup.
		assertEquals(1, issues.size());
		assertTrue(issues.get(0), issues.get(0).contains("Duplicate rules: orderrules.shippingrules.isFree"));
	}

	@Test
	public void evaluateRuleByIdWithContext() throws Throwable {
		// With limit 100, amount 150 counts as large and 50 does not; the group and rule may also
		// be given separately.
		assertTrue(rulesManager.evaluateRule("OrderRules.isLarge", order(100, 150)));
		assertFalse(rulesManager.evaluateRule("orderrules", "isLarge", order(100, 50)));
		assertTrue(rulesManager.evaluateRule("orderrules.shippingrules.isFree", order(0, 100)));
		assertTrue(rulesManager.evaluateRule("orderrules.shippingrules.isCapped", order(50, 0)));
		assertFalse(rulesManager.evaluateRule("orderrules.shippingrules.isCapped", order(0, 0)));

		try {
			rulesManager.evaluateRule("orderrules.unknown", order(100, 50));
			fail();
		} catch (RuleDoesNotExistException e) {
		}
		try {
			// An empty map lacks limit, so evaluation fails naming the missing parameter.
			rulesManager.evaluateRule("orderrules.isLarge", new HashMap<String, Object>());
			fail();
		} catch (MissingContextException e) {
			assertTrue(e.getMessage().endsWith("Missing mandatory context parameter limit"));
		}
	}

	@Test
	public void executeRuleStopsOnFailingCondition() throws Exception {
		RuleResult<?> result = rulesManager.executeRule("OrderRules.approve", order(100, 50));
		assertTrue(result.isSuccess());
		assertEquals("approved 50", result.getResult());

		// With limit 100 and amount 150 approve's condition fails: the result is unsuccessful,
		// carries no value and holds a ConditionRuleInvalidException instead of it being thrown.
		result = rulesManager.executeRule("orderrules", "approve", order(100, 150));
		assertFalse(result.isSuccess());
		assertEquals(null, result.getResult());
		assertTrue(result.getException() instanceof ConditionRuleInvalidException);

		// The nested group's execution rule succeeds for limit 50 and fails its condition for 500.
		assertEquals("shipped under 50", rulesManager.executeRule("orderrules.shippingrules.ship", order(50, 0)).getResult());
		assertFalse(rulesManager.executeRule("orderrules.shippingrules.ship", order(500, 0)).isSuccess());
	}

	@Test
	public void flowExecuteTopAndNestedActions() throws Exception {
		FlowActionResult<?> result = flowManager.flowExecute("checkout.pay", order(100, 50));
		assertEquals(FlowActionResults.SUCCESS, result.getResult());
		assertEquals("paid 50", result.getValue());

		result = flowManager.flowExecute("checkout", "pay", order(100, 150));
		// A failed condition is reported as CONDITION_FAILED with the condition exception, not
		// thrown.
		assertEquals(FlowActionResults.CONDITION_FAILED, result.getResult());
		assertTrue(result.getException() instanceof ConditionRuleInvalidException);

		// Nested flow actions are addressed by flow, subflow and action names joined by dots.
		result = flowManager.flowExecute("checkout.refundflow.refund", order(0, 7));
		assertEquals("refunded 7", result.getValue());

		assertEquals("closed under 5", flowManager.flowExecute("checkout.close", order(5, 0)).getValue());
		assertEquals(FlowActionResults.CONDITION_FAILED, flowManager.flowExecute("checkout.close", order(0, 0)).getResult());
	}

	@Test
	public void browseAndInstantiateGroupsAndFlows() throws Exception {
		List<String> ruleNames = names(rulesManager.getRuleGroup("orderrules").getRules());
		Collections.sort(ruleNames);
		// Rule names keep their case, unlike group names.
		assertEquals(List.of("approve", "isLarge"), ruleNames);
		FlowDescriptor refund = flowManager.getFlow("checkout").getFlowGroups().get(0);
		assertEquals("checkout.refundflow", refund.getUniqueName());
		assertEquals(List.of("refund"), names(refund.getActions()));

		// Positional arguments fill context parameters in order, here limit = 100, so isLarge(150)
		// is true and approve(150) fails its condition.
		OrderRules rules = rulesManager.getRuleGroupInstance(OrderRules.class, 100);
		assertTrue(rules.isLarge(150));
		assertFalse(rules.approve(150).isSuccess());
		// The number of positional arguments must match the context parameters: none and two both
		// fail for OrderRules.
		try {
			rulesManager.getRuleGroupInstance(OrderRules.class);
			fail();
		} catch (MissingContextException e) {
		}
		try {
			rulesManager.getRuleGroupInstance(OrderRules.class, 1, 2);
			fail();
		} catch (TooManyContextParamsException e) {
		}

		CheckoutFlow checkout = flowManager.getFlowInstance(CheckoutFlow.class, 100);
		assertEquals(FlowActionResults.CONDITION_FAILED, checkout.pay(500).getResult());
		assertEquals("paid 5", checkout.pay(5).getValue());
		((IContextParameters) checkout).initializeContext(order(1000, 0));
		assertEquals("paid 500", checkout.pay(500).getValue());
	}
}
