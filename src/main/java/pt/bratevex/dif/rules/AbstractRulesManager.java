/*
 * Rules counterpart of the flow manager: subclasses supply the registry lookups (getRule,
 * getRuleGroup, getRootRuleGroups), and this class builds rule-group instances and invokes rules
 * on them by reflection. A rule is named either by a unique ID or by a group ID and a rule ID
 * joined with a dot. evaluateRule expects the rule method to return a Boolean and lets exceptions
 * the method declares escape unwrapped. executeRule expects a RuleResult and wraps every failure
 * in RuleException. Group instances come from no-argument constructors and receive context
 * parameters, with lower-cased keys, through IContextParameters.
 */
package pt.bratevex.dif.rules;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.condegen.IContextParameters;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.exceptions.rules.InvalidRuleGroup;
import pt.bratevex.dif.rules.exceptions.rules.RuleDoesNotExistException;
import pt.bratevex.dif.rules.exceptions.rules.RuleException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.utils.logging.DIFLogger;

public abstract class AbstractRulesManager extends AbstractManager implements IRulesManager, IPrivateRulesManager {


	/**
	 * Appended after the group class name in RuleException messages when a rule group cannot be
	 * instantiated.
	 */
	private final String RULE_GROUP_INSTANTIATE_ERROR = "Could not instanciate the Rule Group class";

	/**
	 * Only root groups are iterated here; nested groups are reached through dumpRuleGroup's
	 * recursion.
	 */
	@Override
	protected void dumpRegistryToLog() {
		if (DIFLogger.getLogger().isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();

			buffer.append("\n\n");
			buffer.append("DIF Rules Classes Registry:\n");
			buffer.append("------------------------------\n\n");

			for (RuleGroupDescriptor ruleGroup : this.getRootRuleGroups()) {
				buffer.append(this.dumpRuleGroup(ruleGroup.getUniqueName(), "    "));
			}

			buffer.append("\n\n.");

			DIFLogger.getLogger().debug(buffer.toString());
		}
	}

	/**
	 * Renders a group and then, recursively, its child groups, each level indented four spaces
	 * more than its parent. Each rule line shows the rule name, its type text, and its
	 * comma-joined parameter names in parentheses.
	 */
	private String dumpRuleGroup(String ruleGroupUniqueName, String prefix) {

		StringBuffer buffer = new StringBuffer();

		RuleGroupDescriptor ruleGroup = this.getRuleGroup(ruleGroupUniqueName);

		buffer.append(prefix);
		buffer.append("[" + ruleGroup.getName() + "]\n");

		for (RuleDescriptor rule : ruleGroup.getRules()) {
			buffer.append(prefix + "    - ");
			buffer.append(rule.getName());
			buffer.append(": " + rule.getType().toString() + "(");

			boolean first = true;

			for (String paramName : rule.getParameters()) {
				if (first) {
					first = false;
				} else {
					buffer.append(",");
				}

				buffer.append(paramName);
			}

			buffer.append(")\n");

			String descPrefix = prefix + "        ";

			if (DIFLogger.getLogger().isDebugEnabled()) {
				if (rule.getConditionRuleName() != null) {
					buffer.append(prefix + "        (Execution condition rule: " + rule.getConditionRuleName() + ")\n");
				}
				// Each newline in the description is followed by the description prefix, so
				// multi-line descriptions stay indented under their rule.
				buffer.append(descPrefix + rule.getDescription().replaceAll("\\n", "\n" + descPrefix) + "\n\n");
			}
		}

		for (RuleGroupDescriptor childGroup : ruleGroup.getRuleGroups()) {
			buffer.append(this.dumpRuleGroup(childGroup.getUniqueName(), prefix + "    "));
		}

		return buffer.toString();
	}

	/**
	 * Invokes the rule method with arguments ordered by its declared parameter names and casts the
	 * result to Boolean. A non-Boolean return value becomes a RuleException through the
	 * ClassCastException handler.
	 */
	@Override
	public boolean evaluateRule(AbstractRuleGroup ruleGroupInstance, String uniqueRuleID, Map<String, Object> parameters) throws RuleException,
			Throwable {

		// An unknown ID fails with RuleDoesNotExistException before any reflective call.
		RuleDescriptor rule = this.getRule(uniqueRuleID);

		if (rule == null) {
			throw new RuleDoesNotExistException(uniqueRuleID);
		}

		try {
			return (Boolean) rule.getMethodToImplementation().invoke(ruleGroupInstance, this.buildExecutionArguments(rule, parameters));
		} catch (IllegalArgumentException e) {
			throw new RuleException(rule, e);
		} catch (IllegalAccessException e) {
			throw new RuleException(rule, e);
		} catch (InvocationTargetException e) {
			Throwable exception = e.getTargetException();

			// An exception that the rule method declares, or a subtype of one, is rethrown as is,
			// so callers can catch it directly. Anything else is wrapped, with the reflection
			// wrapper itself as the cause.
			for (Class<?> throwable : rule.getMethodToImplementation().getExceptionTypes()) {

				if (throwable.isAssignableFrom(exception.getClass())) {
					throw exception;
				}
			}

			throw new RuleException(rule, e);
		} catch (ClassCastException e) {
			throw new RuleException(rule, e);
		}
	}

	/**
	 * Creates a fresh instance of the rule's owning group, using the same map both as context and
	 * as rule arguments. That instance is not given the manager through setRuleManager.
	 */
	@Override
	public boolean evaluateRule(String uniqueRuleID, Map<String, Object> parameters) throws RuleException, RuleGroupException, MissingContextException,
			Throwable {
		return this.evaluateRule(this.getRuleGroupInstance(uniqueRuleID, parameters), uniqueRuleID, parameters);
	}

	/**
	 * Joins the IDs with a dot, so group "student" and rule "isEnrolled" address
	 * "student.isEnrolled".
	 */
	@Override
	public boolean evaluateRule(String groupID, String ruleID, Map<String, Object> parameters) throws RuleException, RuleGroupException,
			MissingContextException, Throwable {
		return this.evaluateRule(groupID + "." + ruleID, parameters);
	}

	/**
	 * Unlike evaluateRule, any exception thrown by the rule method is wrapped in RuleException,
	 * with the thrown exception itself as the cause rather than the reflection wrapper.
	 */
	@Override
	public RuleResult<?> executeRule(AbstractRuleGroup ruleGroupInstance, String uniqueRuleID, Map<String, Object> parameters) throws RuleException {
		RuleDescriptor rule = this.getRule(uniqueRuleID);

		if (rule == null) {
			throw new RuleDoesNotExistException(uniqueRuleID);
		}

		try {
			return (RuleResult<?>) rule.getMethodToImplementation().invoke(ruleGroupInstance,
					this.buildExecutionArguments(rule, parameters));
		} catch (IllegalArgumentException e) {
			throw new RuleException(rule, e);
		} catch (IllegalAccessException e) {
			throw new RuleException(rule, e);
		} catch (InvocationTargetException e) {
			throw new RuleException(rule, e.getTargetException());
		}
	}

	@Override
	public RuleResult<?> executeRule(String uniqueRuleID, Map<String, Object> parameters) throws RuleException, RuleGroupException, MissingContextException {
		return this.executeRule(this.getRuleGroupInstance(uniqueRuleID, parameters), uniqueRuleID, parameters);
	}

	@Override
	public RuleResult<?> executeRule(String groupID, String ruleID, Map<String, Object> parameters) throws RuleException, RuleGroupException,
			MissingContextException {
		return this.executeRule(groupID + "." + ruleID, parameters);
	}

	@Override
	public RuleDescriptor getRule(String groupID, String ruleID) {
		return this.getRule(groupID + "." + ruleID);
	}

	@Override
	public <T extends AbstractRuleGroup> RuleGroupDescriptor getRuleGroup(Class<T> clazz) throws InvalidRuleGroup {

		RuleGroup groupDef = clazz.getAnnotation(RuleGroup.class);

		if (groupDef == null) {
			@SuppressWarnings("unchecked")
			Class<T> superClazz = (Class<T>) clazz.getSuperclass();
			groupDef = superClazz.getAnnotation(RuleGroup.class);

			if (groupDef == null) {
				throw new InvalidRuleGroup(clazz);
			} else {
				clazz = superClazz;
			}
		}

		String groupID = groupDef.name();

		if ("CGID:Must generate ID from lower-case class name".equals(groupID)) {
			groupID = clazz.getSimpleName();
		}

		if (!("CGID:Parameter ommited".equals(groupDef.parentGroup()))) {
			groupID = groupDef.parentGroup() + "." + groupID;
		}

		RuleGroupDescriptor group = this.getRuleGroup(groupID);

		// A computed ID that is not registered makes the class an invalid rule group.
		if (group != null) {
			return group;
		} else {
			throw new InvalidRuleGroup(clazz);
		}

	}

	/**
	 * Passes an empty map, not null, so groups with context parameters are initialized with no
	 * values instead of throwing MissingContextException.
	 */
	@Override
	public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> clazz) throws RuleGroupException, MissingContextException {
		return this.getRuleGroupInstance(clazz, new HashMap<String, Object>());
	}

	/**
	 * Needs an accessible no-argument constructor. The manager is attached before the context is
	 * applied, and instantiation failures become InvalidRuleGroup.
	 */
	@Override
	public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> clazz, Map<String, Object> parameters) throws RuleGroupException,
			MissingContextException {
		RuleGroupDescriptor group = this.getRuleGroup(clazz);

		try {
			@SuppressWarnings("unchecked")
			T instance = (T) group.getClazz().newInstance();

			instance.setRuleManager(this);
			this.initializeInstanceContext(instance, group, parameters);

			return instance;
		} catch (InstantiationException e) {
			throw new InvalidRuleGroup(clazz, e);
		} catch (IllegalAccessException e) {
			throw new InvalidRuleGroup(clazz, e);
		}
	}

	/**
	 * Positional context values are paired in order with the group's declared context parameter
	 * names; surplus values throw TooManyContextParamsException.
	 */
	@Override
	public <T extends AbstractRuleGroup> T getRuleGroupInstance(Class<T> clazz, Object... parameters) throws RuleGroupException,
			TooManyContextParamsException, MissingContextException {

		RuleGroupDescriptor ruleGroup = this.getRuleGroup(clazz);

		return this.getRuleGroupInstance(clazz, this.buildParameterMap(ruleGroup, ruleGroup.getContextParameters(), parameters));
	}

	/**
	 * Lower-cases the ID and passes null parameters, so this succeeds only for groups without
	 * context parameters.
	 */
	protected AbstractRuleGroup getRuleGroupInstance(String uniqueRuleID) throws RuleException, RuleGroupException, MissingContextException {
		return this.getRuleGroupInstance(uniqueRuleID.toLowerCase(), null);
	}

	/**
	 * Resolves the group through a rule ID, used as given without lower-casing. Context is applied
	 * as in initializeInstanceContext: keys are lower-cased, and a null map raises
	 * MissingContextException only when the group declares context parameters.
	 */
	protected AbstractRuleGroup getRuleGroupInstance(String uniqueRuleID, Map<String, Object> parameters) throws RuleException, RuleGroupException,
			MissingContextException {

		RuleDescriptor rule = this.getRule(uniqueRuleID);

		if (rule == null) {
			throw new RuleDoesNotExistException(uniqueRuleID);
		}

		Class<?> clazz = rule.getRuleGroup().getClazz();

		try {

			RuleGroupDescriptor ruleGroup = rule.getRuleGroup();
			AbstractRuleGroup instance = (AbstractRuleGroup) ruleGroup.getClazz().newInstance();

			HashMap<String, Object> parsedParameters = new HashMap<String, Object>();

			if (!ruleGroup.getContextParameters().isEmpty()) {
				if (parameters != null) {
					for (Map.Entry<String, Object> param : parameters.entrySet()) {
						parsedParameters.put(param.getKey().toLowerCase(), param.getValue());
					}
				}

				if (parameters == null) {
					throw new MissingContextException(ruleGroup);
				} else {
					((IContextParameters) instance).initializeContext(parsedParameters);
				}
			}

			return instance;
		} catch (InstantiationException e) {
			// Instantiation failures are reported against the rule, with the group class name
			// prefixed to the message and the cause kept.
			throw new RuleException(rule, clazz.getName() + ": " + this.RULE_GROUP_INSTANTIATE_ERROR, e);
		} catch (IllegalAccessException e) {
			throw new RuleException(rule, clazz.getName() + ": " + this.RULE_GROUP_INSTANTIATE_ERROR, e);
		}
	}

}
