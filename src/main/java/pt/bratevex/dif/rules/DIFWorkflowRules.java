/*
 * Rule group that freezes or unfreezes a workflow instance's version by toggling its
 * allowVersionUpgrade flag. canFreezeWorkflowInstance and canUnfreezeWorkflowInstance check the
 * current state. freezeWorkflowInstance and unfreezeWorkflowInstance each name the matching check
 * as their conditionRule. Callers get the group through getInstance, which asks the rules manager
 * for it because the abstract class cannot be constructed directly.
 */
package pt.bratevex.dif.rules;

import java.util.Collections;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.utils.inspection.Named;

/**
 * DIF Workflow rules
 */
@RuleGroup(name = DIFWorkflowRules.ID)
public abstract class DIFWorkflowRules extends AbstractRuleGroup {

	public static final String	FREEZE_MESSAGE_EN	= "Freeze version";

	public static final String	FREEZE_MESSAGE_PT	= "Congelar versão";

	public static final String	ID					= "DIFWorkflowRules";

	public static final String	UNFREEZE_MESSAGE_EN	= "Unfreeze version";

	public static final String	UNFREEZE_MESSAGE_PT	= "Descongelar versão";

	/**
	 * Resolved from the IoC registry once, when the class is initialized.
	 */
	private static IRulesManager ruleManager		= DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);


	public static DIFWorkflowRules getInstance() throws RuleGroupException {

		try {
			return ruleManager.getRuleGroupInstance(DIFWorkflowRules.class);
		} catch (MissingContextException e) {
			throw new RuleGroupException(e);
		}
	}


	/**
	 * Class constructor.
	 */
	public DIFWorkflowRules() {

		super();
	}


	@RuleExecution(name = "canFreezeWorkflowInstance", description = "Can freeze workflowInstance workflow version")
	public RuleResult<Boolean> canFreezeWorkflowInstance(@Named("WORKFLOW_INSTANCE") WorkflowAPIInstance workflowAPIInstance, @Named("WORKFLOW_CONTEXT") WorkflowExecutionContext workflowContext) throws DataSetException {

		// True only when the instance and its record exist and version upgrades are still allowed,
		// meaning the version is not frozen yet; a null instance yields false.
		return new RuleResult<Boolean>(
				workflowAPIInstance != null && workflowAPIInstance.getWorkflowInstanceRecord() != null  && workflowAPIInstance.getWorkflowInstanceRecord().isAllowVersionUpgrade()
		);

	}


	@RuleExecution(name = "canUnfreezeWorkflowInstance", description = "Can unfreeze workflowInstance workflow version")
	public RuleResult<Boolean> canUnfreezeWorkflowInstance(@Named("WORKFLOW_INSTANCE") WorkflowAPIInstance workflowAPIInstance, @Named("WORKFLOW_CONTEXT") WorkflowExecutionContext workflowContext) throws DataSetException {

		// Mirror of the freeze check: true only when the record exists and upgrades are already
		// disallowed, so at most one of the two checks is true for an instance.
		return new RuleResult<Boolean>(
				workflowAPIInstance != null && workflowAPIInstance.getWorkflowInstanceRecord() != null  && !workflowAPIInstance.getWorkflowInstanceRecord().isAllowVersionUpgrade()
		);

	}


	@Override
	protected Map<String, Object> getParameterValues() {

		return Collections.emptyMap();
	}


	@RuleExecution(name = "freezeWorkflowInstance", description = "Freezes workflowInstance workflow version", conditionRule = "DIFWorkflowRules.canFreezeWorkflowInstance")
	public RuleResult<Boolean> freezeWorkflowInstance(@Named("WORKFLOW_INSTANCE") WorkflowAPIInstance workflowAPIInstance) throws DataSetException {

		RuleResult<Boolean> result = new RuleResult<Boolean>(true);

		// There is no null check on the record here; the canFreezeWorkflowInstance condition rule
		// is relied on to have confirmed it exists.
		WorkflowInstance workflowInstance = workflowAPIInstance.getWorkflowInstanceRecord();
		workflowInstance.setAllowVersionUpgrade(false);
		// The flag change is stored by update; the result is true whenever no exception is thrown.
		workflowInstance = WorkflowInstance.getDataSetInstance().update(workflowInstance);

		return result;
	}


	@RuleExecution(name = "unfreezeWorkflowInstance", description = "Unfreezes workflowInstance workflow version", conditionRule = "DIFWorkflowRules.canUnfreezeWorkflowInstance")
	public RuleResult<Boolean> unfreezeWorkflowInstance(@Named("WORKFLOW_INSTANCE") WorkflowAPIInstance workflowAPIInstance) throws DataSetException {

		RuleResult<Boolean> result = new RuleResult<Boolean>(true);

		// Same steps as freezing with the flag set back to true, again relying on its condition
		// rule for a non-null record.
		WorkflowInstance workflowInstance = workflowAPIInstance.getWorkflowInstanceRecord();
		workflowInstance.setAllowVersionUpgrade(true);
		workflowInstance = WorkflowInstance.getDataSetInstance().update(workflowInstance);

		return result;
	}


}
