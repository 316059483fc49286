/*
 * Implements the flow side of the rules engine on top of registry lookups that subclasses supply
 * (getFlow, getFlowAction, getFlows). Callers name a flow action either by one unique ID or by a
 * flow ID and an action ID joined with a dot. Every overload ends in flowExecute(instance,
 * uniqueID, map), which invokes the action's method by reflection, with arguments ordered by its
 * declared parameter names. Flow instances come from the descriptor's class through a no-argument
 * constructor. When the flow declares context parameters, the instance is initialized through
 * IContextParameters with lower-cased keys. A rules manager is fetched lazily from the IoC
 * registry for subclasses.
 */
package pt.bratevex.dif.rules;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.condegen.IContextParameters;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.TooManyContextParamsException;
import pt.bratevex.dif.rules.exceptions.flow.FlowActionDoesNotExistException;
import pt.bratevex.dif.rules.exceptions.flow.FlowActionException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.flow.InvalidFlow;
import pt.bratevex.dif.rules.objects.flow.AbstractFlow;
import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.utils.logging.DIFLogger;

public abstract class AbstractFlowManager extends AbstractManager implements IFlowManager, IPrivateFlowManager {


	/**
	 * Appended after the flow class name in FlowActionException messages when a flow class cannot
	 * be instantiated.
	 */
	private final String	FLOW_INSTANTIATE_ERROR	= "Could not instanciate the Flow class";

	/**
	 * Cached rules manager, filled on the first getRulesManager call unless a subclass sets it
	 * first.
	 */
	protected IRulesManager	rulesManager;

	/**
	 * Renders one flow, looked up by unique name, as a bracketed header followed by one indented
	 * line per action.
	 */
	private String dumpFlow(String flowName) {

		StringBuffer buffer = new StringBuffer();

		FlowDescriptor flow = this.getFlow(flowName);

		buffer.append("    [" + flow.getName() + "]\n");

		for (FlowActionDescriptor flowAction : flow.getActions()) {
			buffer.append("        - ");
			buffer.append(flowAction.getName());
			buffer.append("(");

			boolean first = true;

			// Parameter names are joined with commas and no spaces, so an action "submit" with
			// parameters "student" and "course" renders as "        - submit(student,course)".
			for (String paramName : flowAction.getParameters()) {
				if (first) {
					first = false;
				} else {
					buffer.append(",");
				}

				buffer.append(paramName);
			}

			buffer.append(")\n");

			String descPrefix = "            ";

			// The condition rule and the description are added only when debug logging is on.
			if (DIFLogger.getLogger().isDebugEnabled()) {
				if (flowAction.getConditionRuleName() != null) {
					buffer.append(descPrefix + "(Execution condition rule: " + flowAction.getConditionRuleName() + ")\n");
				}
				buffer.append(descPrefix + flowAction.getDescription().replaceAll("\\n", descPrefix) + "\n\n.");
			}
		}

		return buffer.toString();
	}

	@Override
	protected void dumpRegistryToLog() {
		// The registry walk and the text building are skipped entirely unless debug logging is
		// enabled.
		if (DIFLogger.getLogger().isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();

			buffer.append("\n\n");
			buffer.append("DIF Flows ClassesRegistry:\n");
			buffer.append("------------------------------\n\n");

			for (FlowDescriptor flow : getFlows()) {
				buffer.append(dumpFlow(flow.getUniqueName()));
			}

			buffer.append("\n\n");

			DIFLogger.getLogger().debug(buffer.toString());
		}
	}

	/**
	 * Runs an action with no caller parameters; the empty map makes every action argument null.
	 */
	@Override
	public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String uniqueActionID) throws FlowActionException {
		return this.flowExecute(flowInstance, uniqueActionID, new HashMap<String, Object>());
	}

	/**
	 * Every other flowExecute overload ends here. Arguments are read from the map by the action's
	 * declared parameter names, in declaration order, so missing keys become null arguments and
	 * extra keys are ignored.
	 */
	@Override
	public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String uniqueActionID, Map<String, Object> parameters)
			throws FlowActionException {

		FlowActionDescriptor flowAction = this.getFlowAction(uniqueActionID);

		try {
			return (FlowActionResult<?>) flowAction
					.getMethodToImplementation()
					.invoke(flowInstance, this.buildExecutionArguments(flowAction, parameters));
		} catch (IllegalArgumentException e) {
			throw new FlowActionException(flowAction, e);
		} catch (IllegalAccessException e) {
			throw new FlowActionException(flowAction, e);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper, so the FlowActionException carries the exception the
			// action itself threw.
			throw new FlowActionException(flowAction, e.getTargetException());
		}
	}

	/**
	 * Passes null parameters, which buildExecutionArguments treats like an empty map.
	 */
	@Override
	public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String flowID, String actionID)
			throws FlowActionException {
		return this.flowExecute(flowInstance, flowID, actionID, null);
	}

	/**
	 * Joins the IDs with a dot, so flow "enrollment" and action "submit" address
	 * "enrollment.submit".
	 */
	@Override
	public FlowActionResult<?> flowExecute(AbstractFlow flowInstance, String flowID, String actionID, Map<String, Object> parameters)
			throws FlowActionException {
		return this.flowExecute(flowInstance, flowID + "." + actionID, parameters);
	}

	/**
	 * Builds a fresh instance of the action's owning flow and executes on it, using the same map
	 * both as the instance context and as the action arguments. This instance is not given a
	 * manager through setFlowManager.
	 */
	@Override
	public FlowActionResult<?> flowExecute(String uniqueActionID, Map<String, Object> parameters) throws FlowException, FlowActionException,
			MissingContextException {
		return this.flowExecute(this.getFlowInstance(uniqueActionID, parameters), uniqueActionID, parameters);
	}

	@Override
	public FlowActionResult<?> flowExecute(String flowID, String actionID, Map<String, Object> parameters) throws FlowException, FlowActionException,
			MissingContextException {
		return this.flowExecute(flowID + "." + actionID, parameters);
	}

	@Override
	public <T extends AbstractFlow> FlowDescriptor getFlow(Class<T> clazz) throws InvalidFlow {

		Flow flowDef = clazz.getAnnotation(Flow.class);

		if (flowDef == null) {

			@SuppressWarnings("unchecked")
			Class<T> superClazz = (Class<T>) clazz.getSuperclass();
			flowDef = superClazz.getAnnotation(Flow.class);

			if (flowDef == null) {
				throw new InvalidFlow(clazz);
			} else {
				// Naming then uses the annotated superclass, so a plain subclass of an @Flow class
				// resolves to that superclass's ID.
				clazz = superClazz;
			}
		}

		String flowID = flowDef.name();

		// This sentinel name means the ID is the class's simple name as written.
		if ("CGID:Must generate ID from lower-case class name".equals(flowID)) {
			flowID = clazz.getSimpleName();
		}

		// Unless the parent group is the omitted sentinel, it prefixes the ID: parentGroup
		// "academic" on class Enrollment gives "academic.Enrollment".
		if (!("CGID:Parameter ommited".equals(flowDef.parentGroup()))) {
			flowID = flowDef.parentGroup() + "." + flowID;
		}

		FlowDescriptor flow = this.getFlow(flowID);

		// A computed ID that is not registered makes the class an invalid flow.
		if (flow != null) {
			return flow;
		} else {
			throw new InvalidFlow(clazz);
		}

	}

	@Override
	public FlowActionDescriptor getFlowAction(String flowID, String actionID) {
		return this.getFlowAction(flowID + "." + actionID);
	}

	/**
	 * Passes an empty map rather than null, so flows with context parameters are initialized with
	 * no values instead of throwing MissingContextException.
	 */
	@Override
	public <T extends AbstractFlow> T getFlowInstance(Class<T> clazz) throws FlowException, MissingContextException {
		return this.getFlowInstance(clazz, new HashMap<String, Object>());
	}

	/**
	 * The descriptor's class needs an accessible no-argument constructor; instantiation failures
	 * become InvalidFlow.
	 */
	@Override
	public <T extends AbstractFlow> T getFlowInstance(Class<T> clazz, Map<String, Object> parameters) throws FlowException, MissingContextException {
		FlowDescriptor flow = this.getFlow(clazz);

		try {

			@SuppressWarnings("unchecked")
			T instance = (T) flow.getClazz().newInstance();

			instance.setFlowManager(this);
			this.initializeInstanceContext(instance, flow, parameters);

			return instance;
		} catch (InstantiationException e) {
			throw new InvalidFlow(clazz, e);
		} catch (IllegalAccessException e) {
			throw new InvalidFlow(clazz, e);
		}
	}

	/**
	 * Pairs the values by position with the flow's declared context parameter names, so ("A1") for
	 * names [student, year] yields {student=A1}. More values than names throws
	 * TooManyContextParamsException.
	 */
	@Override
	public <T extends AbstractFlow> T getFlowInstance(Class<T> clazz, Object... parameters) throws FlowException, TooManyContextParamsException,
			MissingContextException {
		FlowDescriptor flow = this.getFlow(clazz);

		return this.getFlowInstance(clazz, this.buildParameterMap(flow, flow.getContextParameters(), parameters));
	}

	/**
	 * Lower-cases the ID and passes null parameters, so this succeeds only for flows that declare
	 * no context parameters; other flows raise MissingContextException.
	 */
	protected AbstractFlow getFlowInstance(String flowActionID) throws FlowException, FlowActionException, MissingContextException {
		return this.getFlowInstance(flowActionID.toLowerCase(), null);
	}

	/**
	 * Resolves an instance from an action ID instead of a class, using the ID as given, without
	 * lower-casing; unknown IDs raise FlowActionDoesNotExistException.
	 */
	protected AbstractFlow getFlowInstance(String flowActionID, Map<String, Object> parameters) throws FlowException, FlowActionException,
			MissingContextException {

		FlowActionDescriptor flowAction = this.getFlowAction(flowActionID);

		if (flowAction == null) {
			throw new FlowActionDoesNotExistException(flowActionID);
		}

		Class<?> clazz = flowAction.getFlow().getClazz();

		try {

			FlowDescriptor flow = flowAction.getFlow();
			AbstractFlow instance = (AbstractFlow) flow.getClazz().newInstance();

			HashMap<String, Object> parsedParameters = new HashMap<String, Object>();

			// Handles context like initializeInstanceContext: keys are lower-cased
			// ({"StudentID"=7} becomes {"studentid"=7}), and a null map is rejected only when the
			// flow declares context parameters.
			if (!flow.getContextParameters().isEmpty()) {
				if (parameters != null) {
					for (Map.Entry<String, Object> param : parameters.entrySet()) {
						parsedParameters.put(param.getKey().toLowerCase(), param.getValue());
					}
				}

				if (parameters == null) {
					throw new MissingContextException(flow);
				} else {
					((IContextParameters) instance).initializeContext(parsedParameters);
				}
			}

			return instance;
		} catch (InstantiationException e) {
			// The message combines the flow class name with FLOW_INSTANTIATE_ERROR, and the cause
			// is kept.
			throw new FlowActionException(flowAction, clazz.getName() + ": " + this.FLOW_INSTANTIATE_ERROR, e);
		} catch (IllegalAccessException e) {
			throw new FlowActionException(flowAction, clazz.getName() + ": " + this.FLOW_INSTANTIATE_ERROR, e);
		}
	}

	/**
	 * Fetches the IRulesManager implementation from the IoC registry and calls initialize() on
	 * first access only; later calls return the cached field.
	 */
	protected IRulesManager getRulesManager() throws Exception {

		if (this.rulesManager == null) {
			this.rulesManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
			this.rulesManager.initialize();
		}
		return this.rulesManager;
	}

}
