package pt.bratevex.dif.rules.objects;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IPrivateFlowManager;
import pt.bratevex.dif.rules.IPrivateRulesManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.condegen.IContextParameters;
import pt.bratevex.dif.rules.condegen.RuleExceptionThrower;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;

/**
 * Hands context parameters to rule groups and caches one group instance per key. The cache is an
 * unsynchronized HashMap shared by all calls on this instance.
 */
public abstract class AbstractContribution {

	protected IPrivateFlowManager flowManager = null;
	protected IPrivateRulesManager ruleManager = null;
	/**
	 * The class overload keys by descriptor unique name and the String overload by the ID passed
	 * in. The two share an entry only when those strings match.
	 */
	private Map<String, AbstractRuleGroup> cachedRuleGroupInstances = new HashMap<String, AbstractRuleGroup>();
	
	protected Map<String, Object> buildParameterMap(String parameterNames, Object... values) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Names are split on commas without trimming, so "a, b" gives the key " b". Values are
		// matched by position: "a,b" with (1, 2) gives {a=1, b=2}. Fewer values than names throws
		// ArrayIndexOutOfBoundsException, and extra values are ignored. No names give an empty map.
		String[] params = parameterNames.isEmpty() ? new String[0] : parameterNames.split(",");
		int index = 0;
		for(String paramName : params)
			result.put(paramName, values[index++]);
		return result;
	}	

	protected IPrivateFlowManager getFlowManager() {
		// Looked up from the IoC registry on first use unless setFlowManager already supplied one.
		// The result is cast to the private interface.
		if (flowManager == null){
			flowManager = (IPrivateFlowManager)DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);
		}
		return flowManager;
	}

	public void setFlowManager(IPrivateFlowManager flowManager) {
		this.flowManager = flowManager;
	}

	/**
	 * Get the parameters that will be given to the rule groups context.
	 * 
	 * @return the Map with the paramters
	 */
	protected abstract Map<String, Object> getParameterValues();
	
	/**
	 * Obtain a rule group instance. If the rule group was previously instantiated, we will obtain it from cache.
	 * 
	 * @param ruleGroupID - the rule group unique id
	 * @return - the rule grup instance
	 * @throws MissingContextException - if the rule group has mandatory context params missing
	 * @throws RuleGroupException - if the rule group cannot be obtained
	 */
	@SuppressWarnings("unchecked")
	protected <T extends AbstractRuleGroup> T getRuleGroup(String ruleGroupID)
	throws MissingContextException, RuleGroupException {
		// Goes through the String overload, so a cached group gets the current context values.
		return getRuleGroupCachedInstance(ruleGroupID);
	}
		
	/**
	 * Obtain a rule group instance from cache. If the rule group was previously
	 * instantiated, we will obtain it from cache - the context will be
	 * instatiated again.
	 * 
	 * @param clazz
	 *            - the rule group class
	 * @return - the rule group instance
	 * @throws MissingContextException
	 *             - if the rule group has mandatory context params missing
	 * @throws RuleGroupException
	 *             - if the rule group cannot be obtained
	 */
	@SuppressWarnings("unchecked")
	public <T extends AbstractRuleGroup> T getRuleGroupCachedInstance(Class<T> clazz) throws RuleGroupException, MissingContextException {

		T ruleGroup;
		RuleGroupDescriptor ruleGroupDescriptor = getRuleManager().getRuleGroup(clazz);

		// search for the ruleGroup instance in the cache
		ruleGroup = (T) cachedRuleGroupInstances.get(ruleGroupDescriptor.getUniqueName());
		// A new instance gets the current parameters at creation and is then cached under the
		// descriptor's unique name.
		if (ruleGroup == null) {
			// we have a ruleGroup not yet instantiated - instantiate it with the context parameters
			ruleGroup = getRuleManager().getRuleGroupInstance(clazz, getParameterValues());
			cachedRuleGroupInstances.put(ruleGroupDescriptor.getUniqueName(), ruleGroup);
		}
		else {
			// we have a ruleGroup already instantiated - update its context parameters
			((IContextParameters) ruleGroup).initializeContext(getParameterValues());
		}

		return ruleGroup;
	}

	/**
	 * Obtain a rule group instance from cache. If the rule group was previously
	 * instantiated, it will be retrieved from cache - the context will be
	 * instatiated again.
	 * 
	 * @param ruleGroupID
	 *            - the rule group unique id
	 * @return - the rule group instance
	 * @throws MissingContextException
	 *             - if the rule group has mandatory context params missing
	 * @throws RuleGroupException
	 *             - if the rule group cannot be obtained
	 */
	@SuppressWarnings("unchecked")
	protected <T extends AbstractRuleGroup> T getRuleGroupCachedInstance(String ruleGroupID) throws MissingContextException, RuleGroupException {
		T ruleGroup;
		ruleGroup = (T) cachedRuleGroupInstances.get(ruleGroupID);
		if (ruleGroup == null) {
			// we have a ruleGroup not yet instantiated - instantiate it with the context parameters
			RuleGroupDescriptor ruleGroupDescriptor = getRuleManager().getRuleGroup(ruleGroupID);
			Class<T> clazz = (Class<T>) ruleGroupDescriptor.getClazz();
			ruleGroup = getRuleManager().getRuleGroupInstance(clazz, getParameterValues());
			cachedRuleGroupInstances.put(ruleGroupID, ruleGroup);
		}
		else {
			// we have a ruleGroup already instantiated - update its context parameters
			((IContextParameters) ruleGroup).initializeContext(getParameterValues());
		}
		return ruleGroup;
	}

	protected IPrivateRulesManager getRuleManager() {
		// Same lazy registry lookup as getFlowManager. A value set through setRuleManager takes
		// precedence.
		if (ruleManager == null){
			ruleManager = (IPrivateRulesManager)DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
		}
		return ruleManager;
	}

	public void setRuleManager(IPrivateRulesManager ruleManager) {
		this.ruleManager = ruleManager;
	}
	
	public RuleExceptionThrower getThrower() {
		
		return RuleExceptionThrower.getInstance();
		
	}
	
}
