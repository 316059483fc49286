/*
 * Builds and holds the registry of rule groups and rules found on annotated classes. initialize
 * runs once: it resets the static maps, lets every IRulesRegistrator add classes to a fresh
 * ClassesRegistry, and passes each class to addGroupRulesFromClass. That method turns annotated
 * methods into RuleDescriptor objects, passes the group through RuleClassEnhancer, and links the
 * group to its parent, loading the parent class first if needed. The getters read the static maps
 * with lowercased keys, so they need initialize to have run. The maps are shared by all instances,
 * while the duplicate-tracking lists belong to each instance.
 */
package pt.bratevex.dif.rules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.annotations.RuleOverride;
import pt.bratevex.dif.rules.condegen.RuleClassEnhancer;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleType;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.bytecode.holders.HolderRepository;
import pt.bratevex.utils.common.CollectionUtils;

/**
 * Default implementation of the Rules System's Manager.
 */
public class RulesManager
    extends AbstractRulesManager {

    /**
     * Replaced with a new registry on each initialization, so classes registered earlier are
     * dropped.
     */
    private static ClassesRegistry		classesRegistry		= new ClassesRegistry();
    /**
     * Static, so once any instance has initialized, initialize on every other instance does
     * nothing.
     */
    private static boolean				isInitialized		= false;
    /**
     * Lowercased names of groups with no parent, in registration order.
     */
    private static List<String>			rootRuleGroups;
    /**
     * Keyed by the parent's unique name; each value holds the lowercased names of that parent's
     * child groups.
     */
    private static Map<String, List<String>> ruleGroupChildGroups;
    private static Map<String, RuleGroupDescriptor> ruleGroups;
    private static Map<String, RuleDescriptor>	rules;
    /**
     * Entries take the form "uniqueName | ImplementationClass.method", and are reported once
     * loading ends.
     */
    private List<String>				duplicatedRules;
    /**
     * Unique rule names seen so far in this run, used to detect a second rule with the same name.
     */
    private List<String>				parsedRules;

    /**
     * Creates a new instance of the RulesManager.
     */
    public RulesManager() {
        duplicatedRules = new ArrayList<String>();
        parsedRules = new ArrayList<String>();
    }

    protected RuleGroupDescriptor addGroupRulesFromClass(Class<?> ruleGroupClass) throws Exception {
        RuleGroupDescriptor group = null;
        String groupUniqueID = null;

        RuleGroup groupDef = ruleGroupClass.getAnnotation(RuleGroup.class);
        if (groupDef == null) {
            DIFLogger.getLogger().warn("   - " + ruleGroupClass.getSimpleName() + ": Does not declare a RuleGroup!");
        }
        else if (!Modifier.isAbstract(ruleGroupClass.getModifiers())) {
            DIFLogger.getLogger()
                .warn("   - " + ruleGroupClass.getSimpleName() + ": All RuleGroup declarations classes must be abstract!");
        }
        else {
            group = new RuleGroupDescriptor(this, ruleGroupClass, groupDef.name(), groupDef.parentGroup());
            groupUniqueID = group.getUniqueName();

            if (!ruleGroups.containsKey(groupUniqueID)) {
                RuleEvaluation evaluation;
                RuleExecution execution;
                List<String> innerRuleList = new ArrayList<String>();
                List<RuleDescriptor> groupTempRules = new ArrayList<RuleDescriptor>();
                // getMethods covers public methods only, inherited ones included, so rules
                // declared on a superclass are picked up here too.
                for (Method method : ruleGroupClass.getMethods()) {
                    evaluation = method.getAnnotation(RuleEvaluation.class);
                    execution = method.getAnnotation(RuleExecution.class);

                    Method declaringMethod = method;
                    // A method marked only with @RuleOverride borrows the annotation of an
                    // ancestor method, and @RuleEvaluation is tried before @RuleExecution. If
                    // neither is found, declaringMethod ends up null and no rule is built.
                    if (evaluation == null && execution == null && method.getAnnotation(RuleOverride.class) != null) {
                        declaringMethod = findParentMethodAnnotatedBy(method, RuleEvaluation.class);
                        if (declaringMethod != null) {
                            evaluation = declaringMethod.getAnnotation(RuleEvaluation.class);
                        }
                        else {
                            declaringMethod = findParentMethodAnnotatedBy(method, RuleExecution.class);
                            if (declaringMethod != null) {
                                execution = declaringMethod.getAnnotation(RuleExecution.class);
                            }
                        }
                    }

                    RuleDescriptor rule = null;
                    // When a method carries both annotations, the execution rule wins.
                    if (execution != null) {
                        rule = new RuleDescriptor(this, RuleType.EXECUTION, execution.name(), execution.description(),
                            group.getUniqueName(), method, declaringMethod, execution.conditionRule());
                    }
                    else if (evaluation != null) {
                        rule = new RuleDescriptor(this, RuleType.EVALUATION, evaluation.name(),
                            evaluation.description(), group.getUniqueName(), method, declaringMethod,
                            evaluation.conditionRule());
                    }

                    if (rule != null) {
                        // A duplicate is still added to the group below, and in the rules map it
                        // replaces the earlier descriptor under the same lowercased key.
                        if (parsedRules.contains(rule.getUniqueName())) {
                            duplicatedRules.add(rule.getUniqueName() + " | "
                                + group.getInstanceBaseImplementationClass().getSimpleName() + "."
                                + rule.getMethodToImplementation().getName());
                        }
                        else {
                            parsedRules.add(rule.getUniqueName());
                        }

                        innerRuleList.add(rule.getName().toLowerCase());
                        groupTempRules.add(rule);
                    }
                }
                group.setRuleIDs(innerRuleList);

                // The enhancer may return a different descriptor, and the loop below reads the
                // rule IDs of the returned group.
                group = RuleClassEnhancer.enhanceRuleGroup(group, groupTempRules);

                for (RuleDescriptor rule : groupTempRules) {
                    // Only rules whose lowercased names are still in the group's IDs after
                    // enhancement go into the rules map.
                    if (group.getRuleIDs().contains(rule.getName().toLowerCase())) {
                        rules.put(rule.getUniqueName().toLowerCase(), rule);
                    }
                }

                // The group is stored before its parent is resolved, so a parent loaded
                // recursively already sees this group as registered.
                ruleGroups.put(group.getUniqueName().toLowerCase(), group);

                if (group.getParentGroupName() != null) {
                    RuleGroupDescriptor parentGroupDesc = getRuleGroup(group.getParentGroupName());
                    if (parentGroupDesc == null) {
                        // Splits the parent name on dots and keeps the last part as a class simple
                        // name, e.g. "a.b.Parent" gives "Parent".
                        String[] parentGroup = group.getParentGroupName().replace(".", "###").split("###");
                        Class<?> clazz = classesRegistry.getClassesByName().get(parentGroup[parentGroup.length - 1]);

                        if (clazz == null) {
                            throw new Exception("The Rule Group with the name '" + group.getParentGroupName()
                                + "' wasn't found.");
                        }
                        // Recursively registers the parent from its class, which also links the
                        // parent to its own parent.
                        parentGroupDesc = addGroupRulesFromClass(clazz);
                    }

                    // The child list of a parent is created the first time that parent gets a
                    // child.
                    if (ruleGroupChildGroups.get(parentGroupDesc.getUniqueName()) == null) {
                        ruleGroupChildGroups.put(parentGroupDesc.getUniqueName(), new ArrayList<String>());
                    }
                    ruleGroupChildGroups.get(parentGroupDesc.getUniqueName()).add(group.getName().toLowerCase());
                }
                else {
                    rootRuleGroups.add(group.getName().toLowerCase());
                }
            }
            else {
                group = ruleGroups.get(group.getUniqueName());
            }
        }

        return group;
    }

    @Override
    public List<RuleGroupDescriptor> getRootRuleGroups() {
        // Builds a new list on each call, so callers may change it without touching the registry.
        List<RuleGroupDescriptor> rootGroupList = new ArrayList<RuleGroupDescriptor>();

        for (String groupID : rootRuleGroups) {
            rootGroupList.add(ruleGroups.get(groupID));
        }

        return rootGroupList;
    }

    /*
     * @see
     * pt.bratevex.dif.rules.AbstractRulesManager#getRule(java.lang
     * .String)
     */
    @Override
    public RuleDescriptor getRule(String uniqueRuleID) {
        return getRules().get(uniqueRuleID.toLowerCase());
    }

    @Override
    public RuleGroupDescriptor getRuleGroup(String groupUniqueID) {
        return ruleGroups.get(groupUniqueID.toLowerCase());
    }

    @Override
    public List<String> getRuleGroupChildrenGroups(String groupUniqueID) {
        return ruleGroupChildGroups.get(groupUniqueID.toLowerCase());
    }

    @Override
    public Map<String, RuleDescriptor> getRules() {
        return rules;
    }

    /**
     * Synchronized together with the static flag, so concurrent callers cannot both run the scan.
     */
    @Override
    public synchronized void initialize() throws Exception {

        if (!isInitialized) {

            long startTime = System.currentTimeMillis();
            DIFLogger.getLogger().debug("DIF Rules Manager Initialization started...");

            // Paired with the cleanUp call further down, which runs before the condition errors
            // are thrown.
            HolderRepository.initializeInternals();

            rootRuleGroups = new ArrayList<String>();
            ruleGroupChildGroups = new HashMap<String, List<String>>();
            ruleGroups = new HashMap<String, RuleGroupDescriptor>();
            rules = new HashMap<String, RuleDescriptor>();
            classesRegistry = new ClassesRegistry();
            duplicatedRules.clear();
            parsedRules.clear();

            for (IRulesRegistrator registrator : DIFIoCRegistry.getRegistry().getImplementations(IRulesRegistrator.class)) {
                registrator.registerRules(classesRegistry);
            }

            for (Class<?> ruleGroupClass : classesRegistry.getClasses()) {
                addGroupRulesFromClass(ruleGroupClass);
            }

            StringBuffer errors = new StringBuffer();

            // Gathers every condition rule name that has no matching rule into one message instead
            // of stopping at the first.
            for (RuleDescriptor rule : rules.values()) {
                // Every "!" is removed before the lookup, so a condition given as "!x" is checked
                // as "x".
                if (rule.getConditionRuleName() != null && !rules.containsKey(rule.getConditionRuleName().replace("!", ""))) {
                    errors.append("\nThe condition rule '" + rule.getConditionRuleName() + "' isn't available for rule '"
                        + rule.getUniqueName() + "'");
                }
            }

            HolderRepository.cleanUp();

            if (errors.length() > 0) {
                throw new Exception(errors.toString());
            }

            // Duplicates do not stop startup: they are logged and recorded as a load-time error
            // issue.
            if (!duplicatedRules.isEmpty()) {
                DIFLogger.getLogger().error("Duplicate rules exist:\n   » "
                    + CollectionUtils.listToSeparatedString(duplicatedRules, "\n   » "));
                UsageIssuesManagerImpl.getInstance().addIssue(IssueType.ERROR, IssueScope.LOADTIME, "Duplicate rules",
                    CollectionUtils.listToSeparatedString(duplicatedRules, "<br />   » "), null);
            }

            dumpRegistryToLog();

            DIFLogger.getLogger()
                .info("DIF Rules Manager Initialized in " + (System.currentTimeMillis() - startTime) + " ms.");

            if (DIFStartupConfiguration.getDeveloperMode() && !duplicatedRules.isEmpty()) {
            }

            // Set only after a successful run, so a failed run leaves the flag false and a later
            // call rebuilds everything.
            isInitialized = true;
        }
    }
}
