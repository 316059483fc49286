/*
 * Builds a BPMN 2.0 diagram with the Camunda model builder from a workflow definition, so a
 * workflow can be shown as a picture. Each generator builds its whole diagram in the constructor.
 * Generators are cached per workflow name and version, and a two-thread pool can build them ahead
 * of use. The build starts at the initial state and at each start-trigger state and recurses:
 * processAddedState lays out a state's actions, addNewStateAction draws each action as a task, and
 * addNewState draws each target state as an event. Flows to states or tasks that are already drawn
 * are queued in laterBindings and drawn by processLateBindings once every node exists, and their
 * waypoints are rerouted by hand. getXML serializes the finished model, while getActors and
 * getStateAliases supply legends for the initials and letters used as labels.
 */
package pt.bratevex.dif.workflow.bpmn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.GatewayDirection;
import org.camunda.bpm.model.bpmn.builder.AbstractActivityBuilder;
import org.camunda.bpm.model.bpmn.builder.AbstractEventBuilder;
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder;
import org.camunda.bpm.model.bpmn.builder.AbstractGatewayBuilder;
import org.camunda.bpm.model.bpmn.builder.IntermediateThrowEventBuilder;
import org.camunda.bpm.model.bpmn.builder.ProcessBuilder;
import org.camunda.bpm.model.bpmn.builder.StartEventBuilder;
import org.camunda.bpm.model.bpmn.builder.SubProcessBuilder;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.Event;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnLabel;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.bpmn.instance.di.Plane;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;
import org.camunda.bpm.model.xml.impl.util.IoUtil;

import pt.bratevex.dif.dem.managers.impl.model.data.Workflow;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateActionAcl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.utils.HTMLTextSize;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.multithreading.IMultiThreadExecutor;
import pt.bratevex.dif.utils.multithreading.ITask;
import pt.bratevex.dif.utils.multithreading.MultiThreadExecuterUtils;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeState;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeStateAndExecuteStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionLinkStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionPreventFlow;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.ActionListItemTargetDefinition;
import pt.bratevex.dif.workflow.definition.ActionType;
import pt.bratevex.dif.workflow.definition.StateActionACLDefinition;
import pt.bratevex.dif.workflow.definition.StateActionDefinition;
import pt.bratevex.dif.workflow.definition.StateDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowActionTypes;
import pt.bratevex.dif.workflow.definition.WorkflowDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Each instance holds one finished diagram and is obtained only through getInstance. The instance
 * fields are filled while the constructor runs and are only read afterwards.
 */
public class WorkflowBPMNGenerator {

	/**
	 * Keyed by the name-and-version string from getWorkflowUniqueVersionID. It is a plain HashMap,
	 * so it is touched only inside the synchronized static methods getInstance and clearCache.
	 */
	private static final Map<String,WorkflowBPMNGenerator> 	workflowGeneratorCache 		= new HashMap<String, WorkflowBPMNGenerator>();
	/**
	 * Two worker threads build diagrams for loadInstanceInBackground, and reportCacheLoadTime
	 * waits on this pool.
	 */
	private static IMultiThreadExecutor 					backGroundExecutor 			= MultiThreadExecuterUtils.newExecutionPool("DIF BPMN Diagram initializer", 2);
	/**
	 * Milliseconds summed over all background builds, added under a lock on backGroundExecutor.
	 */
	private static long 									totalLoadTime 				= 0;

	/**
	 * Counts the boundary events already attached to each builder, so later boundary events and
	 * their tasks can be offset instead of drawn on top of each other. A builder with no entry has
	 * no boundary events.
	 */
	private Map<AbstractFlowNodeBuilder, Long> 				activitiesWithBoundaries 	= null;
	/**
	 * Maps profile initials to full profile names for a legend; insertion order is kept, and a
	 * second profile with the same initials replaces the first name.
	 */
	private Map<String, String> 							actors;
	private Definitions 									definitions;
	/**
	 * Connections whose destination may not exist yet when the source is drawn; each carries the
	 * source and destination element IDs that processLateBindings looks up.
	 */
	private List<ConnectionDefinition> 						laterBindings 				= new ArrayList<ConnectionDefinition>();
	private BpmnModelInstance 								modelInstance;
	/**
	 * Variable-name keywords of states already placed; addNewStateAction checks it to link to an
	 * existing node instead of drawing a state twice, which also stops recursion on cycles.
	 */
	private List<String> 									modelProcessedStates;
	/**
	 * State keyword to letter alias, used when a connection to an already drawn state is shown as
	 * a labelled throw event instead of an arrow.
	 */
	private Map<String, String> 							stateAliases;
	/**
	 * Filled on the first getXML call and reused afterwards.
	 */
	private String 											xmlContent 					= null;

	/**
	 * All of the building happens here, so a failure propagates before getInstance can cache
	 * anything.
	 */
	private WorkflowBPMNGenerator(WorkflowDefinition workflowDefinition) throws WorkflowException, DataSetException {
		createModel(workflowDefinition);
	}

	/**
	 * For example, a workflow named Enrolment with business version 2 and version 5 gives the key
	 * "Enrolment v2.5".
	 */
	private static String getWorkflowUniqueVersionID(WorkflowDefinition workflowDefinition) {

		Workflow record = workflowDefinition.getWorkflowDatabaseRecord();
		
		return record.getName() + " " + WorkflowBPMNGenerator.getWorkflowVersion(record);
				
	}
	
	/**
	 * Business version 3 and version 1 give "v3.1".
	 */
	public static String getWorkflowVersion(Workflow workflow) {
		return "v" + workflow.getBusinessVersion() + "." + workflow.getVersion();
	}
	
	/**
	 * The ID is the state keyword plus "_Action" plus the action record ID, passed through
	 * toVariableName. The destination IDs in addNewStateAction are built with the same pattern, so
	 * both must change together or late bindings will not find their targets.
	 */
	public static String getTaskID(StateActionDefinition stateAction) {
		
		return StringUtils.toVariableName(stateAction.getStateDefinition().getStateRecord().getKeyword() + "_Action" + stateAction.getStateActionRecord().getId().toString());
	}
	
	/**
	 * Resolves the definition through WorkflowManager by business class, business version and
	 * version, then defers to the cached overload.
	 */
	public static WorkflowBPMNGenerator getInstance(Workflow workflowRecord) throws DataSetException, ConfigurationException, WorkflowException {

		return getInstance(
				WorkflowManager
						.getInstance()
						.getWorkflowDefinition(
								workflowRecord.getBusinessClassId(),
								workflowRecord.getBusinessVersion(),
								workflowRecord.getVersion(), false));

	}
	
	public static synchronized WorkflowBPMNGenerator getInstance(WorkflowDefinition workflow) throws DataSetException, WorkflowException {

		// The key uses only the workflow name and versions, so two definitions that yield the same
		// string share one cached generator.
		String uniqueID = getWorkflowUniqueVersionID(workflow);
		
		WorkflowBPMNGenerator generator = workflowGeneratorCache.get(uniqueID);
		
		// The constructor builds the whole diagram, so this cost is paid once per key. The method
		// is synchronized, as the background pool and requests share the cache.
		if (generator == null) {
			generator = new WorkflowBPMNGenerator(workflow);
			workflowGeneratorCache.put(uniqueID, generator);
		}
		
		return generator;

	}
	
	/**
	 * Only drops cached references; the next getInstance call rebuilds the diagram, and generators
	 * already handed out keep their diagrams.
	 */
	public static synchronized void clearCache() {
		workflowGeneratorCache.clear();
	}
	
	/**
	 * Returns at once while a pool thread calls getInstance, which fills the cache; if the diagram
	 * is already cached, the task only times a lookup.
	 */
	public static void loadInstanceInBackground(final WorkflowDefinition activeDefinition) {
		
		backGroundExecutor.submitTask(new ITask(){

			@Override
			public void executeLogic() throws Exception {
				// Started before getInstance, so the logged time covers the lookup and, when
				// needed, the full build.
				Chronometer crono = new Chronometer();
				getInstance(activeDefinition);
				DIFLogger.getLogger().debug("BPMN Diagram \"" + activeDefinition.getWorkflowDatabaseRecord().getName() + " " + activeDefinition.getCurrentVersionString() + "\" generated in " + crono.getTimePassedAsFormattedString());
				// This sums the time of each diagram, so with two threads it can exceed the real
				// elapsed time. Both threads add to it, so the sum is taken under a lock.
				synchronized (backGroundExecutor) {
					totalLoadTime += crono.getTimePassedInMilisecs();
				}
			}
			
		});
		
	}
	
	/**
	 * Blocks until every queued background build has finished, so the logged total includes all of
	 * them.
	 */
	public static void reportCacheLoadTime() throws InterruptedException {
		
		backGroundExecutor.waitForAllThreadsToFinish();
		DIFLogger.getLogger().debug("BPMN Diagrams generated in " + DateUtils.getTimePassedAsFormattedString(totalLoadTime));
		
	}
	
	/**
	 * Appends one state after previousElement and then lays out that state's own actions through
	 * processAddedState, which recurses back into addNewStateAction. The returned builder is the
	 * new event.
	 */
	private AbstractEventBuilder addNewState(WorkflowDefinition workflowDefinition, 
											 AbstractFlowNodeBuilder previousElement, 
											 StateDefinition state, 
											 ConnectionDefinition connection) {
		
		AbstractEventBuilder element;
		
		// A final state becomes an end event, and an error end event when it is not a final
		// success; any other state becomes an intermediate catch event.
		if (state.getStateRecord().isIsFinal()) {
			if (state.getStateRecord().isIsFinalSuccess()) {
				element = previousElement
										.endEvent()
										.id(state.getKeywordAsVariableName())
										.name(getStateName(state));
			}
			else {
				element = previousElement
												.endEvent()
												.id(state.getKeywordAsVariableName())
												.name(getStateName(state))
												.error("");
			}
		}
		else {
			element = previousElement.intermediateCatchEvent()
									.id(state.getKeywordAsVariableName())
									.name(getStateName(state));
		}
		
		// if we have a space, we shift the new shape position
		if (connection != null && connection.getSpace() != null && connection.getSpace() > 0) {
			moveShapeX((FlowNode) element.getElement(), connection.getSpace());
		}
		
		// processAddedState marks the state as processed before drawing its actions, so an action
		// leading back to this state becomes a late binding and not a second node.
		processAddedState(workflowDefinition, element, previousElement, state);
		
		return element;
		
	}
	
	/**
	 * Draws one state action as a task after previousElement and then its follow-ups: the states
	 * it moves to, queued links to other tasks, and its child actions. Automated actions (auto,
	 * triggered or execute-on-error) become service or send tasks, possibly behind a timer or
	 * error event, while manual actions become user tasks or collapsed sub-processes. Several
	 * hard-coded pixel offsets keep shapes and arrows apart.
	 */
	@SuppressWarnings("unchecked")
	private void addNewStateAction(WorkflowDefinition workflowDefinition,
								   AbstractFlowNodeBuilder previousElement, 
								   StateActionDefinition stateAction) {
		
		// onlySendsMail has three values: null when no mail action has been seen, true when
		// exactly one mail action appears among only state-change actions, and false otherwise.
		String taskID           = getTaskID(stateAction);
		String taskName         = stateAction.getStateActionRecord().getName();
		Boolean onlySendsMail   = null;
		
		Set<WorkflowStateActionAcl> actionACLs = stateAction.getStateActionRecord().getWorkflowStateActionAcls();
		if (actionACLs != null && !actionACLs.isEmpty()) {
			List<String> acls = new ArrayList<String>();
			for (WorkflowStateActionAcl acl : actionACLs) {
				if (acl.getWorkflowUserProfile() != null) {
					String name     = acl.getWorkflowUserProfile().getName();
					// remove parentheses content for initials determination
					String nameNoParentheses = name.replaceAll("\\([^()]*\\)", ""); // remove only first level parentheses
					// For example, "Board of Studies (Main)" loses its bracketed part,
					// WordUtils.initials gives "BoS", and removing lower case leaves "BS".
					String initials = WordUtils.initials(nameNoParentheses);
					// remove the lower case (mainly for FundaÃ§Ã£o de ...)
					initials = initials.replaceAll("[a-z]", "");
					// Only profile ACLs feed the actors legend; a user ID goes into the label as
					// it is.
					actors.put(initials, name);
					acls.add(initials);
				}
				else if (acl.getUserId() != null) {
					acls.add(acl.getUserId());
				}
			}
			// For example, "Approve" with a single profile ACL with initials BS becomes "Approve",
			// a line break, and "[BS]".
			if (!acls.isEmpty()) {
				taskName = taskName + "\n[";
				taskName = taskName + CollectionUtils.listToCommaSeparatedString(acls);
				taskName = taskName + "]";
			}
		}
		
		ActionListItemDefinition mailActionItem = null;
		
		// is this an automated task (auto, triggered or execute on error) to send a mail only?
		for (ActionListItemDefinition actionItem : stateAction.getActionItems()) {
			// The action type string selects the IWorkflowAction implementation from the IoC
			// registry, and the instanceof checks below classify the item.
			IWorkflowAction actionType = DIFIoCRegistry.getRegistry().getImplementation(IWorkflowAction.class, actionItem.getActionListItemRecord().getActionType());
			// Only the first mail action sets the flag; a second mail action falls to the else
			// branch and sets it to false, just as any non-state-change action does.
			if (actionType instanceof WorkflowActionSendEmail && onlySendsMail == null) {
				onlySendsMail = true;
				mailActionItem = actionItem;
			}
			else {
				// we have a mail and another action we cannot show, we will ignore the mail and ...
				if (actionType instanceof WorkflowActionChangeState || 
					actionType instanceof WorkflowActionChangeStateAndExecuteStateAction) {
					// state changes are included on the task as is, because they will not appear as events so they don't bother us that much 
				}
				else {
					// ... forget the mail send action. we cannot show it, the action is too complex for an easy to read diagram
					onlySendsMail   = false;
					mailActionItem  = null;
					break;
				}
			}
		}
		
		AbstractFlowNodeBuilder element;
		
		// Automated actions get their task from triggerElement, which may first become a timer or
		// error event.
		if (stateAction.isAutoExecute() || stateAction.isTriggered() || stateAction.isExecuteOnError()) {
			
			AbstractFlowNodeBuilder triggerElement;
			triggerElement = previousElement;
			
			// These flags and the boundary count are read from the original previous element
			// before triggerElement is reassigned.
			boolean hasTimeTrigger = stateAction.isTriggered() && stateAction.getTriggerType().isTimeBased();
			boolean timeTriggerForNonActivityElement = hasTimeTrigger && !(triggerElement instanceof AbstractActivityBuilder);
			boolean hasPreviousBoundaryEvent = hasBoundaries(triggerElement);
			Long    previousBoundaryEventCount = getBoundaryCount(triggerElement);
			
			if (hasTimeTrigger || stateAction.isExecuteOnError()) {
				// A timer that follows an event or a gateway cannot be a boundary event, so an
				// intermediate timer catch event is inserted and moved 55 pixels left.
				if (timeTriggerForNonActivityElement) {
					triggerElement = triggerElement
										.intermediateCatchEvent()
										.timerWithDate(null)
										.name(stateAction.getTriggerType().getTriggerDescriptionForDiagram(stateAction));
					moveShapeX((FlowNode) triggerElement.getElement(), -55);
				}
				else {
					// The count is raised before the boundary event is added, while
					// previousBoundaryEventCount keeps the old value for the offsets below.
					incrementBoundaries(triggerElement);
					if (stateAction.isExecuteOnError()) {
						try {
							AbstractActivityBuilder activityBuilder = (AbstractActivityBuilder) triggerElement;
							// An error boundary event on the activity; if the cast fails, the
							// stack trace is printed and the task hangs directly off the previous
							// element.
							triggerElement = activityBuilder.boundaryEvent().error();
						}
						catch (ClassCastException exception) {
							exception.printStackTrace();
						}
					}
					else if (hasTimeTrigger) {
						if (triggerElement instanceof AbstractActivityBuilder) {
							// already tested in the previous if
							triggerElement = ((AbstractActivityBuilder) triggerElement).boundaryEvent().timerWithDate(null)
									.name(stateAction.getTriggerType().getTriggerDescriptionForDiagram(stateAction));
						}
						else {
							triggerElement = triggerElement
									.intermediateCatchEvent()
									.timerWithDate(null)
									.name(stateAction.getTriggerType().getTriggerDescriptionForDiagram(stateAction));
						}
					}
					// The first boundary event on an activity moves 25 pixels right, and any later
					// one moves 60 pixels left, so they do not overlap.
					if (previousBoundaryEventCount == null || previousBoundaryEventCount == 0) {
						// after a time related action, we move the new element so they don't overlap
						moveShapeX((FlowNode) triggerElement.getElement(), 25);
					}
					else {
						moveShapeX((FlowNode) triggerElement.getElement(), -60);
					}
				}
			}
			
			// A send task label gains the mail targets, for example " [BS]".
			if (onlySendsMail != null && onlySendsMail) {
				taskName += getMailTargetDescription(mailActionItem);
				element = triggerElement.sendTask().id(taskID).name(taskName); 
			}
			else {
				element = triggerElement.serviceTask().id(taskID).name(taskName);
			}
			
			
			// after a time related action, we move the new element so they don't overlap
			if (timeTriggerForNonActivityElement) {
				// for the case of an event trigger right after an event, we need to move it for the arrows to be correctly drawn
				moveShapeX((FlowNode) element.getElement(), -31);
			} 
			else if (stateAction.isTriggered() || stateAction.isExecuteOnError()) {
				// the time after a timer event must be larger for the gateway to fit
				if (hasPreviousBoundaryEvent) {
					// With earlier boundary events, the task moves 93 pixels right and 150 pixels
					// down per earlier event, so two earlier events put it 300 pixels lower;
					// otherwise it moves 44 right and 20 down.
					adjustShapePosition(element, 44 * 2 + 5, 150 * previousBoundaryEventCount);
				}
				else {
					adjustShapePosition(element, 44, 20);
				}
			}

		} else {
			
			// Manual actions become user tasks or collapsed sub-processes that users act on.
			AbstractActivityBuilder taskBuilder;
			
			if (WorkflowActionTypes.SUB_PROCRESS.equals(stateAction.getStateActionRecord()) || 
				WorkflowActionTypes.SUB_WORKFLOW.equals(stateAction.getStateActionRecord())) {
				// addSubProcess builds the inner flow and replaces this.modelInstance, so the
				// sub-process is collapsed before the build continues.
				SubProcessBuilder subProcess = previousElement.subProcess(taskID);
				taskBuilder = subProcess.name(taskName);
				addSubProcess(subProcess, stateAction, taskID);
			}
			else {
				taskBuilder = previousElement.userTask(taskID).name(taskName);
			}
			
			// check if action will only be available after another
			List<String> profilesThatMustAllExecuteAction = new ArrayList<String>();
			for (StateActionACLDefinition acl : stateAction.getAclEntries()) {
				// Only ACL entries of this action type add profile initials to the condition.
				if (ActionType.ExecuteOnlyWhenAllUsersOfProfileExecutedAction.toDBFormat().equals(acl.getStateActionAclRecord().getActionType())) {
					profilesThatMustAllExecuteAction.add(WordUtils.initials(acl.getProfile().getProfileRecord().getName()).replaceAll("[a-z]", ""));
				}
			}
			if (!profilesThatMustAllExecuteAction.isEmpty()) {
				String condition = "All [" + CollectionUtils.listToCommaSeparatedString(profilesThatMustAllExecuteAction) + "]";
				// The Camunda builder puts this condition, for example "All [BS]", on the next
				// sequence flow that leaves the task.
				taskBuilder.condition(condition, condition);
			}
			
			element = taskBuilder;
		}
			
		// see if the action specifies a custom position
		if (stateAction.position() != null) {
			int widthOffset = 0;
			int heightOffset = 0;
			if (stateAction.position().getXOffset() != null) {
				widthOffset += stateAction.position().getXOffset();
			}
			if (stateAction.position().getYOffset() != null) {
				heightOffset += stateAction.position().getYOffset();
			}
			if (widthOffset != 0 || heightOffset != 0) {
				adjustShapePosition(element, widthOffset, heightOffset);
			}
		}
		
		AbstractFlowNodeBuilder currentElement = element;
		
		for (ActionListItemDefinition actionItem : stateAction.getActionItems()) {
			
			IWorkflowAction actionType = DIFIoCRegistry.getRegistry().getImplementation(IWorkflowAction.class, actionItem.getActionListItemRecord().getActionType());
			
			// When the task is not itself a send task, each mail action becomes a message boundary
			// event such as "Notifies [BS]"; this cast needs currentElement to be an activity
			// builder.
			if ((onlySendsMail == null || !onlySendsMail) && actionType instanceof WorkflowActionSendEmail) {
				String mailMessageName = "Notifies" + getMailTargetDescription(actionItem);
				((AbstractActivityBuilder) currentElement)
												.boundaryEvent()
												.message("")
												.name(mailMessageName);
			}
			
			// Prevent-flow actions end the path with an unnamed signal end event.
			if (actionType instanceof WorkflowActionPreventFlow) {
				element.endEvent().signal("").name("");
			}
			else if (actionType instanceof WorkflowActionChangeState) {
				
				StateDefinition newState = workflowDefinition.getState(actionItem.getActionListItemRecord().getWorkflowState().getKeyword());
				String stateKeyword = newState.getKeywordAsVariableName();
				
				// A state that is already drawn is reached either by a letter label or by a queued
				// arrow; a new state is drawn here and recurses into its own actions.
				if (modelProcessedStates.contains(stateKeyword)) {
					if (actionItem.connection().isUseLabel()) {
						String stateAlias = stateAliases.get(newState.getKeywordAsVariableName());
						if (StringUtils.isBlank(stateAlias)) {
							// Aliases run A, B, C in the order they are first needed, since 65 is
							// the code of 'A' and the map size grows by one each time.
							stateAlias = new Character(((char) (65 + stateAliases.size()))).toString();
							stateAliases.put(newState.getKeywordAsVariableName(), stateAlias);
						}
						IntermediateThrowEventBuilder builder = element
																		.intermediateThrowEvent()
																		.name("(" + stateAlias + ")");
					}
					else {
						// The definition's own connection object is given the IDs and queued, so
						// processLateBindings can also write routing choices back to it.
						actionItem.connection().setSourceElementID(taskID).setDestinationElementID(stateKeyword);
						laterBindings.add(actionItem.connection());
					}
				}
				else {
					addNewState(workflowDefinition, element, newState, actionItem.connection());
				}
			}
			else if (actionType instanceof WorkflowActionChangeStateAndExecuteStateAction) {
				// The destination task ID repeats the getTaskID pattern from the parameter values,
				// and the arrow is drawn later because that task may not exist yet.
				String destinationStateKeyword = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionChangeStateAndExecuteStateAction.NEW_STATE));
				String destinationStateActionKeyword = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionChangeStateAndExecuteStateAction.STATE_ACTION));
				StateActionDefinition destinationStateAction = workflowDefinition.getState(destinationStateKeyword).getAction(destinationStateActionKeyword);
				String destinationTaskID = StringUtils.toVariableName(destinationStateKeyword + "_Action" + destinationStateAction.getStateActionRecord().getId().toString());
				laterBindings.add(actionItem.connection().setSourceElementID(taskID).setDestinationElementID(destinationTaskID));
			}
			else if (actionType instanceof WorkflowActionLinkStateAction) {
				String destinationStateKeyword = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionLinkStateAction.NEW_STATE));
				String destinationStateActionKeyword = StringUtils.toStringOrNull(actionItem.getParameters().get(WorkflowActionLinkStateAction.STATE_ACTION));
				StateActionDefinition destinationStateAction = workflowDefinition.getState(destinationStateKeyword).getAction(destinationStateActionKeyword);
				String destinationTaskID = StringUtils.toVariableName(destinationStateKeyword + "_Action" + destinationStateAction.getStateActionRecord().getId().toString());
				laterBindings.add(actionItem.connection().setSourceElementID(taskID).setDestinationElementID(destinationTaskID));
				
			}
			
		}

		// check for child actions
		ArrayList<StateActionDefinition> childActions = new ArrayList<>(stateAction.getStateDefinition().getActionsForAction(stateAction, false).values());

		// Only children that are neither triggered nor execute-on-error leave along a plain flow.
		// For example, two manual children and one timer child give a count of 2 and therefore a
		// gateway, while one manual child and two timers give 1, so the timers attach to the task
		// as boundary events.
		if (!childActions.isEmpty()) {
			int totalActionsWithDirectFlow = 0;
			for (StateActionDefinition childAction : childActions) {
				if (!childAction.isTriggered() && !childAction.isExecuteOnError()) {
					totalActionsWithDirectFlow = totalActionsWithDirectFlow + 1;
				}
			}
			
			// Children are sorted before drawing, and the layout depends on that order.
			WorkflowManager.sortActionDefinitions(childActions, true);

			// Once a gateway is the previous element, a triggered child takes the intermediate
			// timer path above, not a boundary event.
			if (totalActionsWithDirectFlow > 1) {
				AbstractGatewayBuilder gatewayBuilder;
				gatewayBuilder = element.exclusiveGateway().gatewayDirection(GatewayDirection.Diverging);
				element = gatewayBuilder;
			}
			
			for (StateActionDefinition action : childActions) {
				addNewStateAction(workflowDefinition, element, action);
			}
		}
		
	}
	
	/**
	 * Builds the body of an embedded sub-process from its initial state. subProcessDone returns to
	 * the enclosing builder, done() rebuilds the model so the new shapes exist, and the shape is
	 * then collapsed.
	 */
	private AbstractActivityBuilder addSubProcess(SubProcessBuilder processBuilder, StateActionDefinition stateAction, String processID) {
		
		stateAction.getStateActionRecord().getWorkflowSubProcess();
		
		StateDefinition initialState = null;
		
		// If several initial states share the sub-process ID, the last one found is used; the
		// definition must contain at least one of them.
		for (StateDefinition state : stateAction.getWorkflowDefinition().getStates().values()) {
			if (state.getStateRecord().isIsInitial() && 
				stateAction.getStateActionRecord().getWorkflowSubProcessId().equals(state.getStateRecord().getWorkflowSubProcessId())) {
				initialState = state;
			}
		}
		
		StartEventBuilder previousElement = processBuilder
				.embeddedSubProcess()
				.startEvent(initialState.getKeywordAsVariableName())
				.name(initialState.getStateRecord().getName());
		
		processAddedState(stateAction.getWorkflowDefinition(), previousElement, previousElement, initialState);
		
		AbstractActivityBuilder result = previousElement.subProcessDone();
		
		// compile the subProcess and force redraw
		this.modelInstance = processBuilder.done();
		
		// force collapse
		collapseSubProcessShape(processID);
		
		return result;
	}
	
	/**
	 * New waypoints go at the end of the edge's children, so the order of calls fixes the order of
	 * the path.
	 */
	private void addWaypoint(BpmnEdge bpmnEdge, double x, double y) {
		
		Waypoint wp = this.modelInstance.newInstance(Waypoint.class);
		wp.setX(x);
		wp.setY(y);
		bpmnEdge.addChildElement(wp);
	}
	
	/**
	 * Moves the shape by both offsets along with the end of its first incoming edge. The waypoint
	 * before it moves only vertically, so the bend leading into the shape stays aligned. For
	 * example, offsets of 44 and 20 move the shape and the last waypoint 44 right and 20 down, and
	 * the earlier waypoint 20 down.
	 */
	private void adjustShapePosition(AbstractFlowNodeBuilder nodeBuilder, long widthOffset, long heightOffset) {

		FlowNode element = (FlowNode) nodeBuilder.getElement();
		
		BpmnShape shape = (BpmnShape) element.getDiagramElement();
		shape.getBounds().setX(shape.getBounds().getX() + widthOffset);
		shape.getBounds().setY(shape.getBounds().getY() + heightOffset);
		
		if (!element.getIncoming().isEmpty()) {
		
			SequenceFlow sequenceFlow = element.getIncoming().iterator().next();
			
			BpmnEdge bpmnEdge = sequenceFlow.getDiagramElement();
			List<Waypoint> waypoints = new ArrayList<Waypoint>(bpmnEdge.getChildElementsByType(Waypoint.class));
			
			Waypoint lastWaypoint = waypoints.get(waypoints.size() - 1);
			
			lastWaypoint.setX(lastWaypoint.getX() + widthOffset);
			lastWaypoint.setY(lastWaypoint.getY() + heightOffset);
			if (waypoints.size() > 1) {
				Waypoint previousWaypoint = waypoints.get(waypoints.size() - 2);
				previousWaypoint.setY(previousWaypoint.getY() + heightOffset);
			}
		}
	}

	private void collapseSubProcessShape(String subProcessID) {
		
	    FlowNode subProcessElement    = (FlowNode) modelInstance.getModelElementById(subProcessID);
	    BpmnShape subProcessShape     = (BpmnShape) subProcessElement.getDiagramElement();
	    
	    // Marks the shape as collapsed and shrinks it to 100 by 80, which needs at least one
	    // incoming flow to place it.
	    subProcessShape.setAttributeValue("isExpanded", "false");
	    
	    subProcessShape.getBounds().setWidth(100d);
	    subProcessShape.getBounds().setHeight(80d);
	    
	    FlowNode bpmnElement = (FlowNode) subProcessShape.getBpmnElement();
	    
	    SequenceFlow sequenceFlow = bpmnElement.getIncoming().iterator().next();
	    BpmnEdge bpmnEdge = sequenceFlow.getDiagramElement();
		List<Waypoint> waypoints = new ArrayList<Waypoint>(bpmnEdge.getChildElementsByType(Waypoint.class));
		
		Waypoint lastWaypoint = waypoints.get(waypoints.size() - 1);
		// Subtracting half of the 80-pixel height centres the box vertically on where its incoming
		// arrow ends.
		subProcessShape.getBounds().setY(lastWaypoint.getY() - 40d);
		
	}
	
	/**
	 * The maps are reset first, then the initial state and each start-trigger state are laid out
	 * recursively, and the late bindings are drawn last, once every node exists.
	 */
	private void createModel(WorkflowDefinition workflowDefinition) throws WorkflowException, DataSetException {
		
		this.modelProcessedStates       = new ArrayList<>();
		this.stateAliases               = new HashMap<>();
		this.actors                     = new LinkedHashMap<>();
		this.activitiesWithBoundaries   = new HashMap<>();
		
		ProcessBuilder processBuilder = Bpmn.createProcess().name(workflowDefinition.getWorkflowImplementation().getBusinessId());
		
		StartEventBuilder eventBuilder ;
		StateDefinition initialState = workflowDefinition.getInitialState();
		eventBuilder = processBuilder.startEvent().id(initialState.getKeywordAsVariableName()).name(getStateName(initialState));
		// A null previous element is passed because processAddedState never reads it.
		processAddedState(workflowDefinition, eventBuilder, null, initialState);
		
		int level =0;
		// Each start-trigger state gets its own signal start event, placed 150 pixels lower per
		// index (150 for the first, 300 for the second), plus any custom offsets.
		for (StateDefinition startTriggerState : workflowDefinition.getStartTriggerStates()) {
			level++;
			eventBuilder = processBuilder.startEvent().signal(getStateName(startTriggerState)).id(startTriggerState.getKeywordAsVariableName()).name(getStateName(startTriggerState));
			
			int widthOffset = 0;
			int heightOffset = 150 * level;
			
			if (startTriggerState.position() != null) {
				if (startTriggerState.position().getXOffset() != null) {
					widthOffset += startTriggerState.position().getXOffset();
				}
				if (startTriggerState.position().getYOffset() != null) {
					heightOffset += startTriggerState.position().getYOffset();
				}
			}
			
			adjustShapePosition(eventBuilder, widthOffset, heightOffset);
			processAddedState(workflowDefinition, eventBuilder, null, startTriggerState);
			
		}
	
		// processLateBindings looks elements and the plane up through this.modelInstance, so the
		// model must be set before it runs.
		modelInstance = processBuilder.done();
		
		processLateBindings(processBuilder);
		
		// Reassigned after the late flows and waypoints have been added.
		this.modelInstance = processBuilder.done();
	
	}
	
	/**
	 * Returns the live map, and getStateAliases does the same.
	 */
	public Map<String, String> getActors() {
		return actors;
	}
	
	/**
	 * Null means the builder never received a boundary event.
	 */
	private Long getBoundaryCount(AbstractFlowNodeBuilder flowNodeBuilder) {
		
		return activitiesWithBoundaries.get(flowNodeBuilder);
		
	}
	
	/**
	 * For example, targets with initials BS and PC give " [BS, PC]" in the list format of
	 * CollectionUtils, and no targets give an empty string.
	 */
	private String getMailTargetDescription(ActionListItemDefinition actionItem) {
		List<String> profilesToSendMail = new ArrayList<String>();
		for (ActionListItemTargetDefinition target : actionItem.getActionListItemTargets()) {
			String name = target.getProfile().getProfileRecord().getName();
			// remove parentheses content for initials determination
			String nameNoParentheses = name.replaceAll("\\([^()]*\\)", ""); // remove only first level parentheses
			String initials = WordUtils.initials(nameNoParentheses);
			// remove the lower case (mainly for FundaÃ§Ã£o de ...)
			initials = initials.replaceAll("[a-z]", "");
			profilesToSendMail.add(initials);
		}
		if (!profilesToSendMail.isEmpty()) {
			return " [" + CollectionUtils.listToCommaSeparatedString(profilesToSendMail) + "]";
		}
		else {
			return "";
		}
	}
	
	public Map<String, String> getStateAliases() {
		return stateAliases;
	}
	
	/**
	 * Wraps long names with HTMLTextSize and turns its <br/> breaks into newlines for the diagram
	 * label.
	 */
	private String getStateName(StateDefinition state) {
		String name = state.getStateRecord().getName();
		name = HTMLTextSize.calculateSize(name, true, 80, 80).getText().replace("<br/>", "\n");
		return name;
	}

	/**
	 * Serialized once; the model does not change after construction, so the cached string stays
	 * current.
	 */
	public String getXML() {
		if (this.xmlContent == null) {
			this.xmlContent = IoUtil.convertXmlDocumentToString(this.modelInstance.getDocument());
		}
		return xmlContent;
	}

	private boolean hasBoundaries(AbstractFlowNodeBuilder flowNodeBuilder) {
		Long count = getBoundaryCount(flowNodeBuilder);
		return count != null && count > 0;
	}

	private void incrementBoundaries(AbstractFlowNodeBuilder flowNodeBuilder) {
		Long count = getBoundaryCount(flowNodeBuilder);
		if (count == null) {
			count = 1l;
		}
		else {
			count++;
		}
		activitiesWithBoundaries.put(flowNodeBuilder, count);
	}

	/**
	 * Unlike adjustShapePosition, this sets the last waypoint to the shape's new left edge instead
	 * of shifting it by the offset, and only the first incoming flow is touched.
	 */
	private void moveShapeX(FlowNode node, int xOffSet) {
		
		BpmnShape shape = (BpmnShape) node.getDiagramElement();
		shape.getBounds().setX(shape.getBounds().getX() + xOffSet);
		if (node.getIncoming().iterator().hasNext()) {
			SequenceFlow sequenceFlow = node.getIncoming().iterator().next();
			BpmnEdge bpmnEdge = sequenceFlow.getDiagramElement();
			List<Waypoint> waypoints = new ArrayList<Waypoint>(bpmnEdge.getChildElementsByType(Waypoint.class));
			
			Waypoint lastWaypoint = waypoints.get(waypoints.size() - 1);
			lastWaypoint.setX(shape.getBounds().getX());
		}
	}
	
	/**
	 * Marks the state as drawn and then draws each direct action of the state in sorted order.
	 * With one action the task follows the event directly; with two or more, a diverging exclusive
	 * gateway is placed first and every action branches from it.
	 */
	@SuppressWarnings("unchecked")
	private void processAddedState(WorkflowDefinition workflowDefinition, AbstractFlowNodeBuilder eventBuilder, AbstractFlowNodeBuilder previousElement, StateDefinition state) {
		
		this.modelProcessedStates.add(state.getKeywordAsVariableName());
		
		AbstractFlowNodeBuilder element = eventBuilder;
		
		// process actions
		ArrayList<StateActionDefinition> actions;
		actions = new ArrayList<StateActionDefinition>(state.getDirectActions().values());
		
		if (actions.size() > 1) {
			element = (AbstractFlowNodeBuilder) eventBuilder.exclusiveGateway().gatewayDirection(GatewayDirection.Diverging);
		}
		
		WorkflowManager.sortActionDefinitions(actions, false);
		
		for (StateActionDefinition action : actions) {
			addNewStateAction(workflowDefinition, element, action);
		}
			
	}
	
	/**
	 * Draws each queued connection with connectTo and then reroutes the two default waypoints. A
	 * connection between shapes in the same column becomes a straight vertical line; any other
	 * connection detours below or above the shapes, 30 pixels clear of them, with the direction
	 * taken from the connection or inferred from the positions.
	 */
	private void processLateBindings(ProcessBuilder processBuilder) {

	    Plane plane = this.modelInstance.getModelElementsByType(Plane.class).iterator().next();
	    
		laterBindings.forEach(connection -> {

			String sourceID = connection.getSourceElementID();
			String destinationID = connection.getDestinationElementID();

			FlowNode sourceElement = (FlowNode) this.modelInstance.getModelElementById(sourceID);
			FlowNode destinationElement = (FlowNode) this.modelInstance.getModelElementById(destinationID);

			BpmnShape sourceShape      = (BpmnShape) sourceElement.getDiagramElement();
			BpmnShape destinationShape = (BpmnShape) destinationElement.getDiagramElement();
			
	        sourceElement.builder().connectTo(destinationID);
	        // The flow just made is the source's last outgoing one.
	        List<SequenceFlow> outgoing = new ArrayList<SequenceFlow>(sourceElement.getOutgoing());
	        SequenceFlow sequenceFlow  = outgoing.get(outgoing.size() - 1);
	        
	        BpmnEdge bpmnEdge = sequenceFlow.getDiagramElement();
			List<Waypoint> waypoints = new ArrayList<Waypoint>(bpmnEdge.getChildElementsByType(Waypoint.class));
			
			// The same column means the same X and width; the same row means the same Y and
			// height.
			boolean sameHorizontalPosition = sourceShape.getBounds().getX().equals(destinationShape.getBounds().getX()) &&
											 sourceShape.getBounds().getWidth().equals(destinationShape.getBounds().getWidth());

			boolean sameVerticalPosition = sourceShape.getBounds().getY().equals(destinationShape.getBounds().getY()) &&
					 					   sourceShape.getBounds().getHeight().equals(destinationShape.getBounds().getHeight());
			
			if (waypoints.size() == 2) {
				// The line runs down the centre X, from the source's bottom to the destination's
				// top when the source is higher, and otherwise from the source's top to the
				// destination's bottom.
				if (sameHorizontalPosition) {
					Double midWay = sourceShape.getBounds().getX() + (sourceShape.getBounds().getWidth() / 2);
					waypoints.get(0).setX(midWay);
					waypoints.get(1).setX(midWay);
					
					if (sourceShape.getBounds().getY().compareTo(destinationShape.getBounds().getY()) < 0) {
						waypoints.get(0).setY(sourceShape.getBounds().getY() + sourceShape.getBounds().getHeight());
						waypoints.get(1).setY(destinationShape.getBounds().getY());
					}
					else {
						waypoints.get(0).setY(sourceShape.getBounds().getY());
						waypoints.get(1).setY(destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight());
					}
					
				}
				else {
					
					Waypoint firstWaypoint = waypoints.get(0);
					Waypoint lastWayPoint  = waypoints.get(1);
					
					// The end point is detached so the bend points can be appended first, and it
					// is added back at the end so it stays last.
					bpmnEdge.removeChildElement(lastWayPoint);
					
					// Setting only goDown implies a detour that leaves from the top or bottom of
					// the source, not one that runs forward.
					if (connection.getOutFoward() == null && connection.getGoDown() != null) {
						connection.setOutFoward(false);
					}
					
					// With neither value set, a destination at or right of the start point gives a
					// forward route that goes down only when the destination's bottom edge lies
					// above the start point; any other destination leaves from the top or bottom
					// of the source.
					if (connection.getOutFoward() == null) {
						if (firstWaypoint.getX() <= destinationShape.getBounds().getX()) {
							connection.setOutFoward(true);
							connection.setGoDown(destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight() < firstWaypoint.getY());
						}
						else {
							connection.setOutFoward(false);
						}
					}
					
					if (connection.getGoDown() == null) {
						connection.setGoDown(false);
					}
					
					if (connection.getGoDown()) {
						
						double sourceShapeYBottomForCalc = sourceShape.getBounds().getY() + sourceShape.getBounds().getHeight();
						double destinationShapeYBottomForCalc = destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight();
						
						// if the source is an event (start, end,...) their size must be taken into account
						if (sourceElement instanceof Event) {
							// Event shapes get an extra 24 pixels in these calculations.
							sourceShapeYBottomForCalc += 24d;
						}
						if (destinationElement instanceof Event) {
							destinationShapeYBottomForCalc += 24d;
						}
						
						double maxBottomElement;
						if (!connection.getOutFoward()) {
							firstWaypoint.setY(sourceShape.getBounds().getY() + sourceShape.getBounds().getHeight());
							firstWaypoint.setX(sourceShape.getBounds().getX() + sourceShape.getBounds().getWidth() / 2);
							// For example, a source bottom of 200, a destination bottom of 180 and
							// an offset of 10 give 210, so both bends sit at Y 240.
							maxBottomElement = Math.max(sourceShapeYBottomForCalc, destinationShapeYBottomForCalc) + (double) connection.getOffSet();
						}
						else {
							maxBottomElement = firstWaypoint.getY();
						}
						
						lastWayPoint.setX(destinationShape.getBounds().getX() + destinationShape.getBounds().getWidth() / 2);
						
						// The arrow enters the destination's bottom when the route passes below
						// it, and otherwise its top.
						if (maxBottomElement >= destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight()) {
							lastWayPoint.setY(destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight());
						}
						else {
							lastWayPoint.setY(destinationShape.getBounds().getY());
						}
						
						// A route leaving from the source's top or bottom needs two bends; a
						// forward route needs one bend at the start point's height.
						if (!connection.getOutFoward()) {
							addWaypoint(bpmnEdge, firstWaypoint.getX(), maxBottomElement + 30);
							addWaypoint(bpmnEdge, lastWayPoint.getX(), maxBottomElement + 30);
						}
						else {
							addWaypoint(bpmnEdge, lastWayPoint.getX(), maxBottomElement);
						}
						
					}
					else {
						
						// Mirrors the downward case above the shapes, with events extending 24
						// pixels higher.
						double sourceShapeYTopForCalc = sourceShape.getBounds().getY();
						double destinationShapeYTopForCalc = destinationShape.getBounds().getY();
						
						// if the source is an event (start, end,...) their size must be taken into account
						if (sourceElement instanceof Event) {
							sourceShapeYTopForCalc -= 24d;
						}
						if (destinationElement instanceof Event) {
							destinationShapeYTopForCalc -= 24d;
						}
						
						// For example, an event source at top 100 counts as 76, and with a
						// destination top of 120 and an offset of 0 the bends sit at Y 46.
						double minTopElement = Math.min(sourceShapeYTopForCalc, destinationShapeYTopForCalc) + (double) connection.getOffSet();
						
						if (!connection.getOutFoward()) {
							firstWaypoint.setY(sourceShape.getBounds().getY());
							firstWaypoint.setX(sourceShape.getBounds().getX() + sourceShape.getBounds().getWidth() / 2);
							minTopElement = Math.min(sourceShapeYTopForCalc, destinationShapeYTopForCalc) + (double) connection.getOffSet();
						}
						else {
							minTopElement = firstWaypoint.getY();
						}
						
						lastWayPoint.setX(destinationShape.getBounds().getX() + destinationShape.getBounds().getWidth() / 2);
						
						if (minTopElement <= destinationShape.getBounds().getY()) {
							lastWayPoint.setY(destinationShape.getBounds().getY());
						}
						else {
							lastWayPoint.setY(destinationShape.getBounds().getY() + destinationShape.getBounds().getHeight());
						}
						
						if (!connection.getOutFoward()) {
							addWaypoint(bpmnEdge, firstWaypoint.getX(), minTopElement - 30);
							addWaypoint(bpmnEdge, lastWayPoint.getX(), minTopElement - 30);
						}
						else {
							addWaypoint(bpmnEdge, lastWayPoint.getX(), minTopElement);
						}
						
					}
					
					// Re-adding the end point after the bends completes the path in the right
					// order.
					bpmnEdge.addChildElement(lastWayPoint);
					
					// For a downward arrow into a named event, the label moves above the shape so
					// the arrow does not cross it.
					if (connection.getGoDown() && destinationElement instanceof Event && StringUtils.isNotBlank(destinationElement.getName())) {
						
						HTMLTextSize textSize = HTMLTextSize.calculateSize(destinationElement.getName(), false, 100, 100);
						// Integer arithmetic scales the measured height, so 28 becomes 4620 / 140
						// = 33.
						int textHeight = (textSize.getTextHeight() * 165) / 140;
						Bounds shapeBounds = destinationShape.getBounds();
						BpmnLabel bpmnLabel = modelInstance.newInstance(BpmnLabel.class);
						
						Bounds labelBounds = modelInstance.newInstance(Bounds.class);
						labelBounds.setX(shapeBounds.getX() + shapeBounds.getWidth() / 2 - 25d);
						labelBounds.setY(shapeBounds.getY() - textHeight - 10d);
						labelBounds.setWidth(50d);
						labelBounds.setHeight((double) textHeight);
						
						// Inside a sub-process, the label is placed relative to the sub-process
						// shape's bounds with fixed corrections.
						if (destinationElement.getParentElement() != null && destinationElement.getParentElement() instanceof SubProcess) {
							Bounds subProcessBound = ((BpmnShape) ((SubProcess) destinationElement.getParentElement()).getDiagramElement()).getBounds();
							labelBounds.setX(labelBounds.getX() - subProcessBound.getX() + 130d);
							labelBounds.setY(labelBounds.getY() - subProcessBound.getY() + 195d - textHeight);
						}
						
						bpmnLabel.addChildElement(labelBounds);
						
						destinationShape.setBpmnLabel(bpmnLabel);
						
					}

				}
			}
			
		});

	}
	
}
