/*
 * Describes an expense claim workflow to the framework. defineWorkflow fills the given definition
 * with two profiles, four states and three actions, wiring Draft to Review and Review to either
 * final state. The remaining methods return fixed identifiers, the mutable static business
 * version, or new empty collections, so the workflow adds no flows, rule groups or profile
 * definitions through them.
 */
package pt.bratevex.dif.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.objects.flow.FlowDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleGroupDescriptor;
import pt.bratevex.dif.workflow.AbstractWorkflow;
import pt.bratevex.dif.workflow.definition.AbstractProfileDefinition;
import pt.bratevex.dif.workflow.definition.ProfileDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.ioc.modules.IoCBindingID;

/**
 * A sample application workflow: a clerk drafts an expense claim and submits it, a manager approves
 * or rejects it (a rejection must be commented).
 */
@IoCBindingID("ExpenseClaim")
public class ExpenseClaimWorkflow extends AbstractWorkflow {

	/**
	 * The business version; a new one is persisted (and activated) at the next start.
	 */
	public static Long businessVersion = 1L;

	@Override
	protected WorkflowDefinition defineWorkflow(WorkflowDefinition definition) throws WorkflowException, DataSetException {
		// Only the Clerk profile gets the canCreateNewInstance call; Manager is added without it.
		ProfileDefinition clerk = definition.addUserProfile("Clerk", "clerks").canCreateNewInstance();
		ProfileDefinition manager = definition.addUserProfile("Manager", "managers");

		StateDefinition draft = definition.addStateInitial("Draft", "draft");
		StateDefinition review = definition.addState("Review", "review");
		// Both outcomes are final states; they differ only in the boolean passed, true for
		// Approved and false for Rejected.
		StateDefinition approved = definition.addStateFinal("Approved", "approved", true);
		StateDefinition rejected = definition.addStateFinal("Rejected", "rejected", false);

		// Each action is bound to one profile and leads to one new state: clerks move Draft to
		// Review, managers move Review to Approved or Rejected.
		draft.addAction("submit", "Submit", false).bindToProfiles(clerk).addItemNewState(review);
		review.addAction("approve", "Approve", false).bindToProfiles(manager).addItemNewState(approved);
		// Reject is the only action created with true as its third argument.
		review.addAction("reject", "Reject", true).bindToProfiles(manager).addItemNewState(rejected);

		return definition;
	}

	public String getApplicationID() {
		return "example";
	}

	public String getBusinessIDParam() {
		return "claimID";
	}

	public IBeanAttributes getBusinessObject(String businessID) {
		return null;
	}

	/**
	 * Reads the static field on each call, so assigning businessVersion changes what this returns
	 * from then on.
	 */
	public Long getCurrentBusinessVersion() {
		return businessVersion;
	}

	public List<FlowDescriptor> getFlows() {
		return new ArrayList<FlowDescriptor>();
	}

	public String getName() {
		return "Expense claim";
	}

	public Map<String, AbstractProfileDefinition> getProfileDefinitions() {
		return new HashMap<String, AbstractProfileDefinition>();
	}

	public List<RuleGroupDescriptor> getRulesGroups() {
		return new ArrayList<RuleGroupDescriptor>();
	}
}
