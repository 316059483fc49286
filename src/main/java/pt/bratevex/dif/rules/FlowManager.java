/*
 * Builds a case-insensitive registry of flows and flow actions from classes supplied by
 * IFlowRegistrator implementations. initialize resets the registry and collects classes from each
 * registrator. It parses every class through addFlowActionsFromClass, checks that each action's
 * condition rule exists in the rules manager, and reports duplicate action names.
 * addFlowActionsFromClass turns an abstract @Flow class into a FlowDescriptor, gathers its
 * @FlowAction methods including @FlowActionOverride overrides, and links the flow under its parent
 * group, parsing the parent class on demand. The registry maps are static, so all FlowManager
 * instances share them, and the getters read them after initialize has built them.
 */
package pt.bratevex.dif.rules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.annotations.FlowAction;
import pt.bratevex.dif.rules.annotations.FlowActionOverride;
import pt.bratevex.dif.rules.condegen.RuleClassEnhancer;
import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.bytecode.holders.HolderRepository;
import pt.bratevex.utils.common.CollectionUtils;

public class FlowManager extends AbstractFlowManager {

	/**
	 * Map keys and stored names are lower-cased, and the getters lower-case their arguments to
	 * match.
	 */
	private static Map<String, FlowActionDescriptor> 	flowActions;
	private static Map<String, List<String>>			flowGroupChildGroups;
	private static ClassesRegistry						flowRegistry = new ClassesRegistry();
	private static List<String>							flowRootGroups;
	private static Map<String, FlowDescriptor>			flows;
	private static boolean								isInitialized;
	/**
	 * Per-instance bookkeeping for duplicates: parsedFlows holds every action unique name seen,
	 * and duplicatedFlows holds the repeats with their class and method.
	 */
	private List<String>								duplicatedFlows = new ArrayList<String>();
	private List<String>								parsedFlows = new ArrayList<String>();


	protected FlowDescriptor addFlowActionsFromClass(Class<?> flowClass) throws Exception {

		FlowDescriptor 	flow     = null;
		Flow 			flowDef = flowClass.getAnnotation(Flow.class);

		if (flowDef == null) {
			DIFLogger.getLogger().warn("   - " + flowClass.getSimpleName() + ": Does not declare a Flow!");
		}
		else if (!Modifier.isAbstract(flowClass.getModifiers())) {
			DIFLogger.getLogger().warn("   - " + flowClass.getSimpleName() + ":  All Flow declarations classes must be abstract!");
		}
		else {
			flow = new FlowDescriptor(this, flowClass, flowDef.name(), flowDef.parentGroup());

			// A flow already registered, for example one parsed earlier as another flow's parent,
			// is skipped; the descriptor built above is returned without being registered again.
			if (this.getFlow(flow.getUniqueName()) == null) {
				List<String> 					innerActions = new ArrayList<String>();
				List<FlowActionDescriptor> 	 	flowTempActions = new ArrayList<FlowActionDescriptor>();
				FlowAction 						action;
				
				for (Method method : flowClass.getMethods()) {
					action = method.getAnnotation(FlowAction.class);

					Method declaringMethod = method;

					// An override takes its action definition from the parent method; if no
					// annotated parent method is found, action stays null and the method is
					// ignored.
					if (action == null && method.getAnnotation(FlowActionOverride.class) != null) {
						// If the found method was in fact an override of a method from the parent class
						// grab the original method instead

						declaringMethod = findParentMethodAnnotatedBy(method, FlowAction.class);
						if (declaringMethod != null) {
							action     = declaringMethod.getAnnotation(FlowAction.class);
						}
					}

					if (action != null) {
						// The descriptor keeps both the method found on this class and the
						// declaring method that carries the annotation.
						FlowActionDescriptor flowAction = new FlowActionDescriptor(this, action.name(), action.description(), flow.getUniqueName(), method, declaringMethod, action.conditionRule());
						innerActions.add(flowAction.getName().toLowerCase());
						flowTempActions.add(flowAction);
						
						// The first occurrence of a unique name takes the parsedFlows entry; later
						// ones are kept for the error that initialize logs.
						if (this.parsedFlows.contains(flowAction.getUniqueName())) {
							this.duplicatedFlows.add(flowAction.getUniqueName() + " | " + flowClass.getSimpleName() + "." + method.getName());
						}
						else {
							this.parsedFlows.add(flowAction.getUniqueName());
						}
					}
				}

				flow.setActionIDs(innerActions);
				// Enhancement may return a changed descriptor, so only actions whose lower-case
				// name is still in its action IDs are registered.
				flow = RuleClassEnhancer.enhanceFlow(flow, flowTempActions);

				for (FlowActionDescriptor flowAction : flowTempActions) {
					if (flow.getActionIDs().contains(flowAction.getName().toLowerCase())) {
						flowActions.put(flowAction.getUniqueName().toLowerCase(), flowAction);
					}
				}

				flows.put(flow.getUniqueName().toLowerCase(), flow);

				if (flow.getParentGroupName() != null) {
					FlowDescriptor parentGroupDesc = this.getFlow(flow.getParentGroupName());
					if (parentGroupDesc == null) {

						// Takes the last dot-separated segment without a regex split:
						// "a.b.ParentFlow" becomes "ParentFlow", which is looked up among the
						// registered classes.
						String[]	parentGroup = flow.getParentGroupName().replace(".", "###").split("###");
						Class<?>	clazz       = flowRegistry.getClassesByName().get(parentGroup[parentGroup.length-1]);
						if (clazz != null) {
							// Parsing the parent class recursively registers it before this flow
							// is linked under it; a parent missing from the registered classes
							// aborts with an exception.
							parentGroupDesc = this.addFlowActionsFromClass(clazz);
						}
						else {
							throw new Exception("The Flow Action with the name '" + flow.getParentGroupName() + "' wasn't found.");
						}
					}

					// Child names are listed under the lower-cased parent group name, and the list
					// is created on first use.
					if (flowGroupChildGroups.get(flow.getParentGroupName().toLowerCase()) == null) {
						flowGroupChildGroups.put(flow.getParentGroupName().toLowerCase(), new ArrayList<String>());
					}

					flowGroupChildGroups.get(flow.getParentGroupName().toLowerCase()).add(flow.getName().toLowerCase());
				}
				else {
					flowRootGroups.add(flow.getName().toLowerCase());
				}
			}
		}

		return flow;
	}


	public FlowManager() {

		super();
	}


	@Override
	public FlowDescriptor getFlow(String flowID) {

		return flows.get(flowID.toLowerCase());
	}


	@Override
	public FlowActionDescriptor getFlowAction(String uniqueActionID) {

		return flowActions.get(uniqueActionID.toLowerCase());
	}


	/**
	 * @return the flowActions Map, where the key is the lower case unique action name
	 */
	@Override
	public Map<String, FlowActionDescriptor> getFlowActions() {

		// Returns the live map, not a copy.
		return flowActions;
	}


	/**
	 * @return the flows
	 */
	@Override
	public List<FlowDescriptor> getFlows() {

		// Returns a new list, so changes to it do not alter the registry.
		return new ArrayList<FlowDescriptor>(flows.values());
	}


	@Override
	public List<FlowDescriptor> getRootFlowGroups() {

		List<FlowDescriptor> rootGroupList = new ArrayList<FlowDescriptor>();
		for (String groupID : flowRootGroups) {
			rootGroupList.add(flows.get(groupID));
		}

		return rootGroupList;
	}


	@Override
	public List<String> getRuleGroupChildrenGroups(String groupUniqueID) {

		// Returns null for a group that has no child groups.
		return flowGroupChildGroups.get(groupUniqueID.toLowerCase());
	}


	/**
	 * Init the flows and flow actions registry
	 */
	@Override
	public void initialize() throws Exception {

		// Run root group but ignore results; just to init the rules
		this.getRulesManager().getRootRuleGroups();

		// Registry building runs until it succeeds once; after that, initialize only makes the
		// rules manager call above.
		if (!isInitialized) {
			long startTime = System.currentTimeMillis();

			DIFLogger.getLogger().debug("DIF Flow Manager Initialization started...");

			// Holder internals are set up before parsing and released by cleanUp after the
			// condition checks, before any error is thrown.
			HolderRepository.initializeInternals();

			flows = new HashMap<String, FlowDescriptor>();
			flowActions = new HashMap<String, FlowActionDescriptor>();
			flowGroupChildGroups = new HashMap<String, List<String>>();
			flowRootGroups = new ArrayList<String>();
			// All static maps are recreated and the parsed lists emptied, so nothing from an earlier
			// failed attempt remains.
			flowRegistry = new ClassesRegistry();
			duplicatedFlows.clear();
			parsedFlows.clear();

			// Flow registration from registrators in inversion of control factory
			for (IFlowRegistrator registrator : DIFIoCRegistry.getRegistry().getImplementations(IFlowRegistrator.class)) {
				registrator.registerFlow(flowRegistry);
			}

			// Try parsing all known flow classes
			for (Class<?> flowClass : flowRegistry.getClasses()) {
				this.addFlowActionsFromClass(flowClass);
			}

			StringBuffer errors = new StringBuffer();

			// Verify if all condition rules exist
			for (FlowActionDescriptor flowAction : flowActions.values()) {
				// Any '!' is removed before the lookup, so "!Group.rule" is checked as
				// "Group.rule"; all missing rules are gathered and thrown together.
				if (flowAction.getConditionRuleName() != null && !this.rulesManager.getRules().containsKey(flowAction.getConditionRuleName().replace("!", ""))) {
					errors.append("\nThe condition rule '" + flowAction.getConditionRuleName() + "' isn't available for rule '" + flowAction.getUniqueName() + "'");
				}
			}

			HolderRepository.cleanUp();

			// Throwing here leaves isInitialized false, so the next initialize call rebuilds from
			// scratch.
			if (errors.length() > 0) {
				throw new Exception(errors.toString());
			}

			// Duplicates are only logged here; they stop the process only in developer mode below.
			if (!this.duplicatedFlows.isEmpty()) {
				DIFLogger.getLogger().error("Duplicate flows exist:\n   » " + CollectionUtils.listToSeparatedString(this.duplicatedFlows, "\n   » "));
			}

			this.dumpRegistryToLog();

			DIFLogger.getLogger().info("DIF Flow Manager Initialized in " + (System.currentTimeMillis() - startTime) + " ms.");

			// In developer mode, duplicated actions end the JVM at once through Runtime.halt with
			// status 0, which skips shutdown hooks.
			if (DIFStartupConfiguration.getDeveloperMode() && !this.duplicatedFlows.isEmpty()) {
				DIFLogger.getLogger().error("=====================================================================\nStopping execution since duplicated flow(s) exist!\n=====================================================================");
				Runtime.getRuntime().halt(0);
			}

			isInitialized = true;
		}

	}


}
