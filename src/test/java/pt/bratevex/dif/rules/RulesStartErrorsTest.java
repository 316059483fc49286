/*
 * Checks that startup aborts with a descriptive message when a rule group refers to a condition
 * rule that isn't registered.
 */
package pt.bratevex.dif.rules;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pt.bratevex.dif.rules.fixtures.BrokenRules;
import pt.bratevex.dif.rules.fixtures.TestRulesRegistrator;
import pt.bratevex.dif.startup.DIFStartup;

public class RulesStartErrorsTest {

	@Test
	public void unknownConditionRuleStopsTheStart() throws Exception {
		TestRulesRegistrator.extraRuleGroups.add(BrokenRules.class);
		try {
			DIFStartup.start();
			// fail throws AssertionError, which is an Error rather than an Exception, so the catch
			// below can't swallow it.
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("The condition rule 'brokenrules.missing' isn't available for rule 'brokenrules.guarded'"));
		}
	}
}
