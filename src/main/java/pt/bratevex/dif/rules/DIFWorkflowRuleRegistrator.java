/*
 * Adds the DIFWorkflowRules class to the ClassesRegistry passed to registerRules, which is how
 * this rule group is made known to the rules framework.
 */
package pt.bratevex.dif.rules;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;

/**
 * DIF standard workflow rule registration class
 */
public class DIFWorkflowRuleRegistrator implements IRulesRegistrator {

	/**
	 * Class constructor.
	 */
	public DIFWorkflowRuleRegistrator() {

		super();
	}


	@Override
	public void registerRules(ClassesRegistry classesRegistry) {

		classesRegistry.addClass(DIFWorkflowRules.class);
	}


}
