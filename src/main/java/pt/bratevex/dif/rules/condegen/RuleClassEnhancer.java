/*
 * Builds, with Javassist, a subclass named after the declared rule group or flow class plus
 * "Impl". The subclass gets an initializeContext method that fills @ContextParameter fields from a
 * map, a getParameterValues method that reads them back, and a wrapper for each child method that
 * checks its condition rule before calling the original. enhanceFlow and enhanceRuleGroup both
 * delegate to enhanceClassInstance. That method also updates the descriptors: it stores context
 * and parameter names and boolean-result flags, rebinds each child to the generated method, and
 * swaps the descriptor's class for the subclass. The generated code calls getThrower,
 * getRuleManager, getRuleGroupCachedInstance, buildParameterMap and the new... factory methods on
 * this, so the declared class hierarchy must supply them.
 */
package pt.bratevex.dif.rules.condegen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;

import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.exceptions.rules.RuleDoesNotExistException;
import pt.bratevex.dif.rules.exceptions.rules.RuleInvalidReturnTypeException;
import pt.bratevex.dif.rules.objects.AbstractClassDescriptor;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionDescriptor;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.CodeGenUtil4Javassist;
import pt.bratevex.utils.bytecode.exceptions.CodeGenerationException;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.inspection.ReflectionUtils;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class RuleClassEnhancer {

	/**
	 * "$1" becomes the descriptor class's simple name, e.g. "All FlowDescriptor must extend
	 * AbstractRuleGroup".
	 */
	private final static String MUST_EXTEND_TEMPLATE = "All $1 must extend "
			+ AbstractRuleGroup.class.getSimpleName();
	/**
	 * Raised when a child's parameter name cannot be read, since the generated code passes values
	 * to buildParameterMap by name.
	 */
	private final static String PARAMETER_NOT_NAMED = "All method parameters must be named with @Named.";

	/**
	 * Steps run in a fixed order: check the base class, collect context fields, generate the two
	 * context methods, wrap each child, write the class, then rebind the children. clazz only
	 * feeds the error message. A code-generation or resource error in one child drops that child's
	 * ID and carries on; other exceptions abort.
	 */
	private static <T extends AbstractClassDescriptor> T enhanceClassInstance(
			Class<T> clazz, T classDescriptor,
			List<? extends AbstractMethodDescriptor> tempChildItems)
			throws CodeGenerationException, ResourceNotFoundException,
			CannotCompileException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, RuleInvalidReturnTypeException {

		// Rejects a class that does not extend the descriptor's required base before any bytecode
		// is made.
		if (!classDescriptor.getInstanceBaseImplementationClass()
				.isAssignableFrom(classDescriptor.getClazz())) {
			throw new CodeGenerationException(classDescriptor.getName() + ": "
					+ MUST_EXTEND_TEMPLATE.replace("$1", clazz.getSimpleName()));
		}

		String declClassName = classDescriptor.getClazz().getCanonicalName();

		String implClassName = declClassName + "Impl";

		ClassHolder implClass = CodeGenUtil4Javassist
				.createNewClassHolder(implClassName);

		// Handle on the declared class, used as the source when copying each child method.
		ClassHolder declClass = new ClassHolder(declClassName);

		// Extending the declared class lets the generated code assign inherited context fields
		// directly and reach the originals through super.
		implClass.setSuperClass(declClassName);

		// Keyed by field name, so the same name declared in a class and in its superclass yields a
		// single entry.
		Map<String, Field> classContextVars = new HashMap<String, Field>();

		// find context variables
		Class<?> tempClass = classDescriptor.getClazz();
		// Climbs every superclass up to Object, because getDeclaredFields returns only one class's
		// own fields.
		while (tempClass != null) {
			for (Field field : tempClass.getDeclaredFields()) {
				if (field.getAnnotation(ContextParameter.class) != null) {
					// The generated subclass cannot assign a private field, so such a field is
					// skipped with a warning.
					if (Modifier.isPrivate(field.getModifiers())) {
						StringBuffer message = new StringBuffer();
						message.append("   - "
								+ classDescriptor.getClazz().getSimpleName());
						message.append(": Field \"" + field.getName() + "\"");
						// The declaring class is named only for fields found in a superclass.
						if (tempClass != classDescriptor.getClazz()) {
							message.append(" (inherited from class "
									+ tempClass.getSimpleName() + ")");
						}
						message.append(" is private and since cannot be used!\n");
						DIFLogger.getLogger().warn(message);
					} else {
						classContextVars.put(
								field.getName(), field);
					}
				}
			}
			tempClass = tempClass.getSuperclass();
		}

		// The names follow HashMap key order, which is unspecified.
		classDescriptor.setContextParameters(new ArrayList<String>(
				classContextVars.keySet()));
		StringBuffer methodSource = new StringBuffer();
		// Uses a raw Map because Javassist's source compiler does not accept generics.
		methodSource.append("public void initializeContext(java.util.Map params){\n");

		// context variables
		for (Map.Entry<String, Field> param : classContextVars.entrySet()) {
			// For a field customerId of type Long this emits: customerId =
			// (java.lang.Long)params.get("customerid"); so the map keys must be lower-cased field
			// names.
			methodSource
					.append("    "
							+ param.getKey()
							+ " = ("
							+ param.getValue().getType().getCanonicalName()
							+ ")params.get(\"" + param.getKey().toLowerCase()
							+ "\");\n");
			// A null value, whether the key is absent or maps to null, goes to
			// getThrower().throwMissingContextException with the descriptor name and field name;
			// fields are checked in map iteration order.
			methodSource.append("    if ("
							+ param.getKey()
							+ " == null) getThrower().throwMissingContextException(\""
							+ classDescriptor.getName() + "\", \""
							+ param.getKey() + "\");\n");
		}

		methodSource.append("}\n");

		DIFLogger.getLogger().debug(
				"[" + classDescriptor.getClazz().getSimpleName() + ": "
						+ classDescriptor.getName() + "] "
						+ "initialization method\n\n" + methodSource.toString()
						+ "\n");

		// Adding IContextParameters lets callers reach initializeContext through that interface.
		implClass.addInterface(new ClassHolder(IContextParameters.class
				.getCanonicalName()));

		implClass.addMethod(methodSource.toString());

		methodSource = new StringBuffer();

		// The reverse of initializeContext: returns a new map from lower-cased field names to
		// current field values, with the same keys.
		methodSource.append("protected java.util.Map getParameterValues(){\n");
		methodSource.append("    java.util.Map results = new java.util.HashMap();\n");

		for (Map.Entry<String, Field> param : classContextVars.entrySet()) {

			methodSource.append("    results.put(\"" + param.getKey().toLowerCase()
							+ "\", " + param.getKey() + ");\n");

		}

		methodSource.append("    return results;\n}\n");

		DIFLogger.getLogger().debug(
				"[" + classDescriptor.getClazz().getSimpleName() + ": "
						+ classDescriptor.getName() + "] "
						+ "getParameterValues method\n\n"
						+ methodSource.toString() + "\n");

		implClass.addMethod(methodSource.toString());

		/*
		 * Override each child method so its condition rule is checked before calling the original.
		 */
		for (AbstractMethodDescriptor child : tempChildItems) {

			// Each child is enclosed separately, so one failing child does not stop the others.
			try {

				// Copies the declared method into the Impl class so that updateMethodSource can
				// then give it a new body.
				implClass.copyMethodFromClass(declClass, child
						.getMethodToImplementation().getName());

				methodSource = new StringBuffer();
				StringBuffer argumentString = new StringBuffer();
				// Names are read from the declaring method and stored on the descriptor; a null
				// entry means a name could not be read.
				List<String> argumentList = ReflectionUtils
						.getMethodParameterNames(child.getDeclaringMethod());
				child.setParameters(argumentList);

				methodSource.append("{\n");

				for (String argName : argumentList) {

					if (argName == null) {
						throw new CodeGenerationException(
								child.getName()
										+ "["
										+ classDescriptor.getClazz()
												.getSimpleName()
										+ "."
										+ child.getMethodToImplementation()
												.getName() + "]: "
										+ PARAMETER_NOT_NAMED);
					}

					// Joins the names with commas, e.g. "a,b" for (a, b). This text goes to
					// buildParameterMap as a literal next to $args, Javassist's array of actual
					// arguments, so names and values pair by position.
					if (argumentString.length() == 0) {
						argumentString.append(argName);
					} else {
						argumentString.append("," + argName);
					}
				}

				// A return type of Boolean, a supertype of Boolean such as Object, or primitive
				// boolean marks the child as boolean-valued.
				if (child.getMethodToImplementation().getReturnType()
						.isAssignableFrom(Boolean.class)) {
					child.setBooleanResult(true);
				} else if (child.getMethodToImplementation().getReturnType()
						.isAssignableFrom(boolean.class)) {
					child.setBooleanResult(true);
				}

				// With null or the annotation default, no guard is emitted and the body only calls
				// super.
				if (child.getConditionRuleName() != null && !"CGID:Parameter ommited".equals(child.getConditionRuleName())) {

					boolean isCalledFromRule = classDescriptor instanceof RuleGroupDescriptor;
					// By default the guard fires when the rule fails; a leading "!" drops the
					// negation, so "!isBlocked" blocks the call when isBlocked succeeds.
					String operatorPrefix = "!";
					String ruleID = child.getConditionRuleName();

					if (child.getConditionRuleName().startsWith("!")) {
						operatorPrefix = "";
						ruleID = child.getConditionRuleName().substring(1);
					}

					// An unqualified ID is accepted only in a rule group, where "check" in group
					// "orders" becomes "orders.check". In a flow it throws
					// RuleDoesNotExistException; the catch below only prints it, so no wrapper
					// body is set for that child and its ID stays listed.
					if (!ruleID.contains(".")) {

						if (!isCalledFromRule) {
							throw new RuleDoesNotExistException(ruleID);
						} else {
							ruleID = ((RuleGroupDescriptor) classDescriptor).getUniqueName() + "." + ruleID;
						}
					}

					// A rule group runs the rule on itself; a flow uses the cached group named by
					// the text before the last dot, e.g. "orders" for "orders.check".
					String ruleInstanceCode = "this";

					if (!isCalledFromRule) {
						int pos = ruleID.lastIndexOf(".");
						ruleInstanceCode = "getRuleGroupCachedInstance(\""
								+ ruleID.substring(0, pos) + "\")";
					}

					methodSource.append("    boolean ruleEvaluationResult = false;\n");
					methodSource.append("    String ruleExceptionDescritpion = null;\n");
					methodSource.append("    " + RuleResult.class.getCanonicalName() + " ruleResult = null;\n");
					// An evaluation rule gives a boolean directly. An execution rule gives a
					// RuleResult: its success flag is used, and its exception message, if any, is
					// kept for the failure value.
					methodSource.append("    if( getRuleManager().getRule(\"" + ruleID + "\").isEvaluation()){\n");
					methodSource.append("      ruleEvaluationResult = getRuleManager().evaluateRule("
									+ ruleInstanceCode + ", \"" + ruleID
									+ "\", buildParameterMap(\""
									+ argumentString + "\",$args));\n");
					methodSource.append("    } else {\n");
					methodSource.append("      ruleResult = getRuleManager().executeRule("
									+ ruleInstanceCode + ", \"" + ruleID
									+ "\", buildParameterMap(\""
									+ argumentString + "\",$args));\n");
					methodSource.append("      ruleEvaluationResult = ruleResult.isSuccess();\n");
					methodSource.append("      if( ruleResult.getException() != null){\n");
					methodSource.append("        ruleExceptionDescritpion = ruleResult.getException().getMessage();\n");
					methodSource.append("      }\n");
					methodSource.append("    }\n");
					methodSource.append("    if(" + operatorPrefix + "ruleEvaluationResult){\n");

					// Boolean-valued children simply return false when the guard fires.
					if (child.isBooleanResult()) {
						methodSource.append("        return false;\n");
					} else {
						
						// In a rule group the failure value comes from an emitted call to a method
						// named "new" plus the return type's simple name, e.g. newRuleResult(...)
						// for void or RuleResult. Any other return type throws
						// RuleInvalidReturnTypeException, which is not caught here and aborts the
						// whole enhancement.
						if (isCalledFromRule) {
							if (child.getMethodToImplementation()
									.getReturnType()
									.getSimpleName()
									.equalsIgnoreCase(
											"void")
									|| child.getMethodToImplementation()
											.getReturnType() == Boolean.class
									|| child.getMethodToImplementation()
											.getReturnType().equals("boolean")
									|| child.getMethodToImplementation()
											.getReturnType() == RuleResult.class) {
								methodSource
										.append("        return new"
												+ (child
														.getMethodToImplementation()
														.getReturnType()
														.getSimpleName()
														.equalsIgnoreCase(
																"void") ? RuleResult.class
														.getSimpleName()
														: child.getMethodToImplementation()
																.getReturnType()
																.getSimpleName())
												+ "(getThrower().getConditionRuleInvalid(getRuleManager().getRule(\""
												+ ruleID
												+ "\"), ruleExceptionDescritpion, ruleResult));\n");
							} else {
								throw new RuleInvalidReturnTypeException(ruleID);
							}
						} else {
							
							// In a flow the call adds "ConditionFailed" and a leading null
							// argument, e.g. newFlowActionResultConditionFailed(null, ...) for
							// void or FlowActionResult.
							if (child.getMethodToImplementation()
									.getReturnType()
									.getSimpleName()
									.equalsIgnoreCase(
											"void")
									|| child.getMethodToImplementation()
											.getReturnType() == Boolean.class
									|| child.getMethodToImplementation()
											.getReturnType().equals("boolean")
									|| child.getMethodToImplementation()
											.getReturnType() == FlowActionResult.class) {
								methodSource
										.append("        return new"
												+ (child
														.getMethodToImplementation()
														.getReturnType()
														.getSimpleName()
														.equalsIgnoreCase(
																"void") ? FlowActionResult.class
														.getSimpleName()
														: child.getMethodToImplementation()
																.getReturnType()
																.getSimpleName())
												+ "ConditionFailed(null, getThrower().getConditionRuleInvalid(getRuleManager().getRule(\""
												+ ruleID
												+ "\"), ruleExceptionDescritpion, ruleResult));\n");
							} else {
								throw new RuleInvalidReturnTypeException(ruleID);
							}
						}
					}

					methodSource.append("    }\n");
				}

				// $$ forwards all the wrapper's arguments unchanged; this line runs only when
				// there is no condition or the guard did not fire.
				methodSource.append("    return super."
						+ child.getMethodToImplementation().getName()
						+ "($$);\n");

				methodSource.append("}");

				DIFLogger.getLogger().debug(
						"[Rule: " + child.getName() + "] execution method\n\n"
								+ methodSource.toString() + "\n");
				implClass.updateMethodSource(child.getMethodToImplementation()
						.getName(), methodSource.toString());

			} catch (CodeGenerationException e) {
				// The child's lower-cased name leaves the descriptor's child IDs, but the child
				// stays in tempChildItems and is still rebound below.
				classDescriptor.getChildIDs().remove(
						child.getName().toLowerCase());
				e.printStackTrace();

			} catch (ResourceNotFoundException e) {
				classDescriptor.getChildIDs().remove(
						child.getName().toLowerCase());
				e.printStackTrace();
			} catch (RuleDoesNotExistException e) {
				e.printStackTrace();
			}

		}

		// Compiles and loads the Impl class.
		Class<?> implGeneratedClass = implClass.writeClass();

		for (AbstractMethodDescriptor rule : tempChildItems) {
			// getMethod finds only public methods, so a child whose method is not public ends the
			// enhancement with NoSuchMethodException.
			rule.setMethodToImplementation(implGeneratedClass.getMethod(rule
					.getMethodToImplementation().getName(), rule
					.getMethodToImplementation().getParameterTypes()));
		}

		// From here on, instances built from the descriptor's class are the generated subclass and
		// run the wrappers.
		classDescriptor.setClazz(implGeneratedClass);

		return classDescriptor;
	}

	/**
	 * Flow entry point; condition rules on its actions must be qualified as "group.rule".
	 */
	public static FlowDescriptor enhanceFlow(FlowDescriptor flow,
			List<FlowActionDescriptor> flowTempActions)
			throws CodeGenerationException, ResourceNotFoundException,
			CannotCompileException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, RuleInvalidReturnTypeException {
		return enhanceClassInstance(FlowDescriptor.class, flow, flowTempActions);
	}

	/**
	 * Rule group entry point; conditions may name rules of the same group without a prefix.
	 */
	public static RuleGroupDescriptor enhanceRuleGroup(
			RuleGroupDescriptor ruleGroup, List<RuleDescriptor> groupTempRules)
			throws CodeGenerationException, ResourceNotFoundException,
			CannotCompileException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, RuleInvalidReturnTypeException {
		return enhanceClassInstance(RuleGroupDescriptor.class, ruleGroup,
				groupTempRules);
	}

}
