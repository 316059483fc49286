/*
 * Turns a state action into a sub process so that states created through it belong to that sub
 * process. Each addState variant may first prefix the keyword with the action keyword, then
 * delegates creation to the workflow definition. bindStateToSubProcess then attaches the action's
 * sub process record and, when prefixing, passes the same prefix on to the new state's actions.
 * The initial state is either remembered by addStateInitial or searched for later by
 * getInitialState. Binding the sub process itself to profiles or users is refused; only its inner
 * actions take such bindings.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowState;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.dif.workflow.exceptions.WorkflowInvalidException;

/**
 * Workflow definition custom sub process.
 * All states created from here will be considered part of this sub process.
 */
public class SubProcessDefinition extends StateActionDefinition implements IWorkflowStateContainer {

	/**
	 * Cache set by addStateInitial or filled lazily by getInitialState; null until one of them
	 * finds a state.
	 */
	private StateDefinition initialState  = null;
	/**
	 * When true, child state keywords and the keywords of those states' actions get this action's
	 * keyword prepended.
	 */
	private boolean prefixChilds = false;
	private WorkflowSubProcess subProcessRecord;

	public SubProcessDefinition(StateDefinition stateDefinition, String keyword, String name, String iconImagePath, String businessRuleConditionID, boolean showIfConditionFails, boolean mustComment) {
		super(stateDefinition, keyword, name, iconImagePath, businessRuleConditionID, showIfConditionFails, mustComment, false);

		getStateActionRecord().setActionType(WorkflowActionTypes.SUB_PROCRESS.toDBRepresentation());
	}

	public SubProcessDefinition(StateActionDefinition stateActionDefinition) {
		super();
		initialize(stateActionDefinition);

		// Reuses a sub process record already on the action record; otherwise creates a new one
		// tied to the workflow database record and named after the action keyword.
		if ((subProcessRecord == null) && (stateActionDefinition.getStateActionRecord().getWorkflowSubProcess() != null)) {
			subProcessRecord = stateActionDefinition.getStateActionRecord().getWorkflowSubProcess();
		} else if (subProcessRecord == null) {
			subProcessRecord = new WorkflowSubProcess();
			subProcessRecord.setWorkflow(getWorkflowDefinition().getWorkflowDatabaseRecord());
			subProcessRecord.setName(stateActionDefinition.getStateActionRecord().getKeyword());
		}

		// Runs after either branch, so the wrapped action always becomes a sub process action that
		// points at subProcessRecord.
		getStateActionRecord().setActionType(WorkflowActionTypes.SUB_PROCRESS.toDBRepresentation());
		getStateActionRecord().setWorkflowSubProcess(subProcessRecord);
	}

	public StateActionDefinition addActionForFinalErrorState(String keyword, String name) throws WorkflowInvalidException {
		StateActionDefinition newAction;

		// Created as an auto action with no condition, after which its type is overridden to the
		// on-error type.
		newAction = addAutoAction(keyword, name, null);
		newAction.getStateActionRecord().setActionType(WorkflowActionTypes.ON_ERROR.toDBRepresentation());

		return newAction;
	}

	@Override
	public StateDefinition addState(String name, String keyword) {
		StateDefinition stateDefinition;

		// Example: with action keyword "review" and keyword "Start", the state keyword becomes
		// "reviewStart".
		if (prefixChilds) {
			keyword = getStateActionRecord().getKeyword() + keyword;
		}

		stateDefinition = getWorkflowDefinition().addState(name, keyword);

		return bindStateToSubProcess(stateDefinition);
	}

	@Override
	public StateDefinition addState(WorkflowState stateRecord) {
		StateDefinition stateDefinition;

		if (prefixChilds) {
			stateRecord.setKeyword(getStateActionRecord().getKeyword() + stateRecord.getKeyword());
		}

		stateDefinition = getWorkflowDefinition().addState(stateRecord);

		return bindStateToSubProcess(stateDefinition);
	}

	@Override
	public StateDefinition addStateFinal(String name, String keyword, boolean success) {
		StateDefinition stateDefinition;

		if (prefixChilds) {
			keyword = getStateActionRecord().getKeyword() + keyword;
		}

		stateDefinition = getWorkflowDefinition().addStateFinal(name, keyword, success);

		return bindStateToSubProcess(stateDefinition);
	}

	@Override
	public StateDefinition addStateInitial(String name, String keyword) {
		StateDefinition stateDefinition;

		if (prefixChilds) {
			String prefix = getStateActionRecord().getKeyword();

			keyword = prefix + keyword;
		}

		stateDefinition = getWorkflowDefinition().addStateInitial(name, keyword);
		// Cached so getInitialState needs no search; calling this again replaces the earlier
		// initial state.
		this.initialState = stateDefinition;

		return bindStateToSubProcess(stateDefinition);
	}

	private StateDefinition bindStateToSubProcess(StateDefinition stateDefinition) {
		// Reads the record from the action record; after the second constructor it is the same
		// object as subProcessRecord.
		stateDefinition.getStateRecord().setWorkflowSubProcess(getStateActionRecord().getWorkflowSubProcess());

		// With prefixing, actions later added to the state get the same prefix, e.g.
		// "reviewApprove" for "Approve".
		if (prefixChilds) {
			String prefix = getStateActionRecord().getKeyword();

			stateDefinition.setPrefix(prefix);
		}

		return stateDefinition;
	}

	/**
	 * All three bind methods always throw, whatever the arguments.
	 */
	@Override
	public StateActionDefinition bindToProfile(ProfileDefinition profile, ActionType actionType) throws WorkflowException {
		throw new WorkflowException("SubProcess are not binded to profiles, only it's inner actions");
	}

	@Override
	public StateActionDefinition bindToProfiles(ProfileDefinition... profiles) throws WorkflowException {
		throw new WorkflowException("SubProcess are not binded to profiles, only it's inner actions");
	}

	@Override
	public StateActionDefinition bindToUser(String userID) throws WorkflowException {
		throw new WorkflowException("SubProcess are not binded to users, only it's inner actions");
	}

	/**
	 * Synchronized so the lazy fill of initialState happens under the instance lock.
	 */
	public synchronized StateDefinition getInitialState() {

		if (initialState == null) {
			for (StateDefinition value : getWorkflowDefinition().getStates().values()) {
				// Picks the first initial state whose sub process id equals this action's sub
				// process id; when none matches, null is returned and not cached, so the next call
				// searches again.
				if (value.getStateRecord().isIsInitial() && (value.getStateRecord().getWorkflowSubProcess() != null)
					&& value.getStateRecord().getWorkflowSubProcess().getId().equals(getStateActionRecord().getWorkflowSubProcessId())) {
					this.initialState = value;
					break;
				}
			}
		}

		return initialState;
	}

	public boolean isPrefixChilds() {
		return prefixChilds;
	}

	public void setPrefixChilds(boolean prefixChilds) {
		this.prefixChilds = prefixChilds;
	}
}
