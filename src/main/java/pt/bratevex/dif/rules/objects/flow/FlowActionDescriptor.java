package pt.bratevex.dif.rules.objects.flow;

import java.lang.reflect.Method;

import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.objects.AbstractMethodDescriptor;

/**
 * The {@link FlowActionDescriptor} is an internal DIF structure that represents an action of a flow.
 */
public class FlowActionDescriptor extends AbstractMethodDescriptor {

	private String flowID;

	private final IFlowManager flowManager;

	/**
	 * The default annotation sentinels are replaced: the name by the implementing method's name, the
	 * condition rule by null. A condition rule is stored lower-cased, as the rules registry keys it.
	 */
	public FlowActionDescriptor(IFlowManager flowManager, String name, String description, String flowID, Method method,
			Method declaringMethod, String conditionRuleName) {

		if ("CGID:Must generate ID from lower-case class name".equals(name)) {
			name = method.getName();
		}
		this.setName(name);
		this.setDescription(description);
		this.setMethodToImplementation(method);
		this.setDeclaringMethod(declaringMethod);

		if (!"CGID:Parameter ommited".equals(conditionRuleName)) {
			this.setConditionRuleName(conditionRuleName.toLowerCase());
		}

		this.flowID = flowID;
		this.flowManager = flowManager;
	}

	public FlowDescriptor getFlow() {
		return flowManager.getFlow(flowID);
	}

	/**
	 * Flow unique name and action name joined by a dot, e.g. "orders.save".
	 */
	public String getUniqueName() {
		return flowID + "." + this.getName();
	}
}
