/*
 * Defines the trigger kinds a workflow state action can carry, maps them to and from two-letter
 * database codes, and computes when a time-based trigger is due.
 * getTargetDateForTriggerStateAction reads an action's trigger type, its trigger id string and its
 * key-value trigger params. It then either offsets a reference date (process start, sub-process
 * entry, last change or a context parameter) or parses a fixed date.
 * hasTargetDateForTriggerStateActionBeenCleared compares that date with now. The
 * getRunningTimeEventAction overloads scan the current state's actions and recurse through
 * sub-process states, using nearestTriggerAction to keep either the first triggered action or the
 * one due earliest. The getTriggerID builders write the id strings that the date computation and
 * the diagram label later parse.
 */
package pt.bratevex.dif.workflow.definition;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowStateAction;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowSubProcess;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Every constant except EVENT is time-based, as isTimeBased shows; fromDB and toDBRepresentation
 * must list the same code for each constant or stored triggers stop round-tripping.
 */
public enum WorkflowActionTriggers {

  EVENT, 
  DATE, 
  DAY_OF_MONTH, 
  TIME_SINCE_PROCESS_START, 
  TIME_SINCE_SUB_PROCESS_START,
  TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS,
  TIME_SINCE_LAST_ACTION, 
  TIME_SINCE_CONTEXT_PARAM, 
  TIME_BEFORE_CONTEXT_PARAM;

  /**
   * Unwraps the definition to its persisted record and delegates, so all three fromDB overloads
   * end in the string mapping below.
   */
  public static WorkflowActionTriggers fromDB(StateActionDefinition stateAction) {
    return fromDB(stateAction.getStateActionRecord());
  }

  /**
   * A null record yields null rather than an exception, and callers such as
   * getTargetDateForTriggerStateAction switch on the result.
   */
  public static WorkflowActionTriggers fromDB(WorkflowStateAction stateAction) {
    if (stateAction == null) {
      return null;
    } else {
      return fromDB(stateAction.getTriggerType());
    }
  }
  
  /**
   * Matching is exact and case-sensitive, so "ev" or " EV" is not EVENT; a blank or unknown code
   * falls through to null.
   */
  public static WorkflowActionTriggers fromDB(String dbRepresentation) {
    if(StringUtils.isNotBlank(dbRepresentation)) {
      switch(dbRepresentation) {
        case "EV":
          return EVENT;
        case "DT":
          return DATE;
        case "DM":
          return DAY_OF_MONTH;
        case "LA":
          return TIME_SINCE_LAST_ACTION;
        case "SS":
          return TIME_SINCE_SUB_PROCESS_START;
        case "SD":
          return TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS;
        case "PS":
          return TIME_SINCE_PROCESS_START;
        case "SC":
          return TIME_SINCE_CONTEXT_PARAM;
        case "BC":
          return TIME_BEFORE_CONTEXT_PARAM;
        default: 
          break;
      }
    }
   
    return null;  
  }

  /**
   * Verifies if the trigger was cleared for a given {@link WorkflowStateAction}.
   * 
   * @param workflowAPIInstance
   * @param stateAction
   * @return
   * <br>
   *         True if the conditions are met for the specified action
   * @throws DataSetException 
   * @throws ParseException 
   */
  public static boolean hasTargetDateForTriggerStateActionBeenCleared(WorkflowAPIInstance workflowAPIInstance, WorkflowStateAction stateAction) throws ParseException, DataSetException, WorkflowException {
    
    // A null target date covers several cases: a run-once action that already ran, a running
    // action, an EVENT trigger, or a missing reference or context value.
    Date executeOn = getTargetDateForTriggerStateAction(workflowAPIInstance, stateAction);
    boolean isDateCleared = false;
    
    if (executeOn != null) {
      // The comparison is strict, so a target equal to the current millisecond is not yet cleared.
      isDateCleared = executeOn.before(new Date());
    }
    DIFLogger.getLogger().debug("        > Is Date Cleared: " + isDateCleared);
      return isDateCleared;
  }

  /**
   * Gets the target date for the triggerStateAction
   * 
   * @param workflowAPIInstance
   * @param stateAction
   * @return
   * <br>
   *         The date when the action can execute
   * @throws ParseException
   * @throws WorkflowException
   * @throws DataSetException 
   */
  public static Date getTargetDateForTriggerStateAction(WorkflowAPIInstance workflowAPIInstance, WorkflowStateAction stateAction) throws ParseException, DataSetException, WorkflowException {
    
    // The trigger id holds the numbers for the chosen type and may end with a "T" marker that asks
    // for the result to be moved to midnight.
    WorkflowActionTriggers type = WorkflowActionTriggers.fromDB(stateAction);
    Date referenceDate;
    String typeValue = stateAction.getTriggerId();
    int numberSeconds = 0;
    // The marker is detected before the params are read but removed only after the early return,
    // so every branch below sees the id without it.
    boolean truncateToDay = typeValue.endsWith("T");
    
    // Two extras to the date-time triggers, business days and run only once
    // Will not return a date if a trigger should only run once and has already run.
    Map<String, String> triggerParams = CollectionUtils.keyValueStringToMap(stateAction.getTriggerParams());
    
    if (triggerParams == null) {
      triggerParams = new HashMap<String, String>();
    }
    
    // Each flag is true only when its key is present and its value parses as "true" ignoring case;
    // any other value, including a missing one, counts as false.
    boolean businessDays = triggerParams.containsKey(TriggeredStateActionDefinition.BUSINESS_DAYS) && Boolean.parseBoolean(triggerParams.get(TriggeredStateActionDefinition.BUSINESS_DAYS));
    boolean runOnlyOnce  = triggerParams.containsKey(TriggeredStateActionDefinition.RUN_ONLY_ONCE)  && Boolean.parseBoolean(triggerParams.get(TriggeredStateActionDefinition.RUN_ONLY_ONCE));
    
    // A running action never gets a date, so it is not scheduled again while it executes.
    if ( (runOnlyOnce && workflowAPIInstance.isActionExecuted(stateAction)) ||
            (workflowAPIInstance.isActionRunning(stateAction))) {
      DIFLogger.getLogger().debug("     > Must only run once: Already ran so return null date");
      return null;
    }
    
    // Strip the trailing truncate-to-day marker
    if (truncateToDay) {
      typeValue = typeValue.substring(0, typeValue.length()-1);
    }
    
    switch (type) {
      case TIME_SINCE_CONTEXT_PARAM:
      case TIME_BEFORE_CONTEXT_PARAM:
        
        // The expected form is "contextVar|seconds" or
        // "contextVar|seconds|secondsAfterFirstExecution". A blank id becomes one empty part and
        // so returns null below.
        String[] parts = StringUtils.isNotBlank(typeValue) ? typeValue.split("\\|") : new String[]{""};
                
        if (parts.length < 2) { //We need at least 2 values
          return null;
        } 

        String contextVariableID = parts[0];
        
        // The third value, when present, applies after the first execution
        numberSeconds = (parts.length == 2 || runOnlyOnce || !workflowAPIInstance.isActionExecuted(stateAction)) ? Integer.parseInt(parts[1]) : Integer.parseInt(parts[2]); // Number of seconds after the execution date

        WorkflowExecutionContext workflowExecutionContext = WorkflowExecutionContext.getSystemContext();

        // The context value is cast to Date, so the parameter named in the trigger id must hold a
        // Date when present; an absent one gives no target.
        Date date = (Date) workflowAPIInstance.getContextParameters(workflowExecutionContext).get(contextVariableID);
        
        if (date == null) {
          return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date); // Set the calendar with the context parameter date
        
        
        
        // The offset is applied before truncation. With a context date of the 10th at 15:00 and
        // 86400 seconds, BC gives the 9th at 15:00, or the 9th at 00:00 with the "T" marker.
        if (type == WorkflowActionTriggers.TIME_BEFORE_CONTEXT_PARAM) {
          calendar.add(Calendar.SECOND, -numberSeconds);
        } else if(type == WorkflowActionTriggers.TIME_SINCE_CONTEXT_PARAM) {
          calendar.add(Calendar.SECOND, numberSeconds);
        }

        
        if (truncateToDay) {
          calendar.set(Calendar.HOUR_OF_DAY, 0); // Sets hour to 00
          calendar.set(Calendar.MINUTE, 0); // Sets minutes to 00
          calendar.set(Calendar.SECOND, 0); // Sets seconds to 00
          calendar.set(Calendar.MILLISECOND, 0); // Sets MilliSeconds to 000
        }
        
        return calendar.getTime();
      case TIME_SINCE_PROCESS_START:
      case TIME_SINCE_SUB_PROCESS_START:
      case TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS:
      case TIME_SINCE_LAST_ACTION:
    	  
        // Expected form is "seconds" or "seconds|secondsAfterFirstExecution"; for the custom-days
        // type it is "contextVar|..." instead.
        parts = StringUtils.isNotBlank(typeValue) ? typeValue.split("\\|") : new String[]{""};
        referenceDate = null;
        
        switch (type) {
          case TIME_SINCE_PROCESS_START:
            referenceDate = workflowAPIInstance.getWorkflowInstanceRecord().getStartDate();
            DIFLogger.getLogger().debug("        > Workfow Process started in: " + referenceDate);
            break;
          case TIME_SINCE_SUB_PROCESS_START:
          case TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS:
            // Both sub-process types share this lookup; the break sits inside the non-null branch
            // and the other branch throws, so control never falls into the last-action case.
            WorkflowSubProcess workflowSubProcess = workflowAPIInstance.getWorkflowSubProcess(stateAction);
            if (workflowSubProcess != null) {
              referenceDate = workflowAPIInstance.getSubProcessEnterDate(workflowSubProcess);
              DIFLogger.getLogger().debug("        > Workfow SubProcess started in: " + referenceDate);
              break;
            } else {
            	throw new WorkflowException("The worflow trigger type " + TIME_SINCE_SUB_PROCESS_START + " is only possible for SubProcesses or autoActionTimeTrigger actions (ActionKeyword: " + stateAction.getKeyword() + ")");
            }
          case TIME_SINCE_LAST_ACTION:
            referenceDate = workflowAPIInstance.getWorkflowInstanceRecord().getLastChangeDate();
            DIFLogger.getLogger().debug("        > Date of last workflow action: " + referenceDate);
            break;
          default:
            break;
        }
        
        if (referenceDate == null) {
          return null;
        }
        
        // The day count comes from a Long context parameter and is turned into seconds, e.g. 3
        // days gives 3 * 86400 = 259200. When the id does not split into exactly two parts,
        // numberSeconds keeps its initial 0 and the target is the sub-process entry date itself.
        if(type == WorkflowActionTriggers.TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS) {
          if(parts.length == 2) {
            contextVariableID = parts[0];
            Long numberOfDays = (Long) workflowAPIInstance.getContextParameters(WorkflowExecutionContext.getSystemContext()).get(contextVariableID);
            // A missing day count yields no target date, as a missing date context does.
            if (numberOfDays == null) {
              return null;
            }
            numberSeconds = numberOfDays.intValue() * 24 * 60 * 60;
          }
        } else {
          // The second value, when present, applies after the first execution
          numberSeconds = (parts.length == 1 || runOnlyOnce || !workflowAPIInstance.isActionExecuted(stateAction)) ? Integer.parseInt(parts[0]) : Integer.parseInt(parts[1]); // Number of seconds after the execution date
        }
        calendar = Calendar.getInstance();
        // With business days the seconds are cut to whole days, e.g. 129600 seconds (1.5 days)
        // becomes 1 working day, and the result is pushed to 23:59:59 of that day; milliseconds
        // keep their current value.
        if (businessDays) {
          try {
            calendar.setTime(DateUtils.addWorkingDays(referenceDate, numberSeconds / 60 / 60 / 24));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
          } catch (Exception e) {
            // Any failure from the working-day calculation is rethrown wrapped, so callers only
            // see the declared exception types.
            throw new WorkflowException(e);
          }
        } else {
          calendar.setTime(referenceDate);
          calendar.add(Calendar.SECOND, numberSeconds);
        }
        
        // Truncation runs after the business-day adjustment, so with both options the 23:59:59
        // time is replaced by 00:00:00.000.
        if (truncateToDay) {
          calendar.set(Calendar.HOUR_OF_DAY, 0); // Sets hour to 00
          calendar.set(Calendar.MINUTE, 0); // Sets minutes to 00
          calendar.set(Calendar.SECOND, 0); // Sets seconds to 00
          calendar.set(Calendar.MILLISECOND, 0); // Sets MilliSeconds to 000
        }
        
        return calendar.getTime();
      case DATE:
        // The id is parsed with the same DateUtils format that getTriggerIDForOnDate writes; the
        // "T" marker was already stripped but has no effect here.
        return DateUtils.stringToSimpleDateTime(typeValue);
      case DAY_OF_MONTH:
        // Expects "day/month" with a 1-based month, as written by getTriggerIDForOnDayOfMonth.
        // Year, hour, minute and second stay at the current time, so "15/3" means 15 March of this
        // year at the present clock time.
        parts = typeValue.split("/");
        calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
        
        return calendar.getTime();
      // EVENT reaches this branch, so event-driven actions never get a target date.
      default:
        return null;
    }
  }
  
  /**
   * Joins six codes with commas, giving "DT,DM,PS,LA,SC,BC".
   */
  public static String timeEventsDBKeywordsList() {
    return (WorkflowActionTriggers.DATE.toDBRepresentation() + "," + 
            WorkflowActionTriggers.DAY_OF_MONTH.toDBRepresentation() + "," +
            WorkflowActionTriggers.TIME_SINCE_PROCESS_START.toDBRepresentation() + "," + 
            WorkflowActionTriggers.TIME_SINCE_LAST_ACTION.toDBRepresentation() + "," + 
            WorkflowActionTriggers.TIME_SINCE_CONTEXT_PARAM.toDBRepresentation() + "," +
            WorkflowActionTriggers.TIME_BEFORE_CONTEXT_PARAM.toDBRepresentation());
  }
  
  /**
   * Gets the action with a trigger that will ,or could, execute next within the sub process of the given state.
   * This methods must be recursive as a state definition can (unlimitedly) have sub-statedefinitions
   * 
   * @param stateDefinition
   * @return
   * 
   */
  public static StateActionDefinition getRunningTimeEventAction(WorkflowAPIInstanceLazyLoadProxy workflowInstanceProxy,
                                                                StateDefinition stateDefinition,
                                                                boolean nearestToTrigger) throws DataSetException, ParseException, ConfigurationException, WorkflowException {
    // Check on the inner actions, then go up to the parent state
    StateActionDefinition pendingTimeEventAction = null;
    // To check per each action of the state
    if (stateDefinition.getStateRecord().getWorkflowSubProcess() != null) {
      // Reached only when the state belongs to a sub-process; the sub-process is entered through
      // the parent state's action, and the actions hanging off that action are the candidates.
      StateActionDefinition parentAction = stateDefinition.getParentSubProcessStateAction();
      Map<String, StateActionDefinition> innerActions = parentAction.getStateDefinition().getActionsForAction(parentAction);

      // In first-found mode the first action with a trigger type wins; in nearest mode the first
      // candidate is adopted directly, because nearestTriggerAction returns the other argument
      // when one side is null.
      for (StateActionDefinition innerAction : innerActions.values()) {
        if (innerAction.getTriggerType() == null) continue;
        if (!nearestToTrigger) {
          pendingTimeEventAction = innerAction;
          break;
        } else {
          // Check which action that was triggered first
          pendingTimeEventAction = nearestTriggerAction(workflowInstanceProxy, pendingTimeEventAction, innerAction);
        }
      }
      
      if (pendingTimeEventAction != null && !nearestToTrigger) {
        return pendingTimeEventAction;
      }
      
      // To check on the parent state
      StateDefinition parentState = parentAction.getStateDefinition();

      // Recursion goes one level outward per call and stops at a state with no sub-process, which
      // returns null. The outer result is then merged, so in nearest mode the earliest action
      // across all levels survives.
      StateActionDefinition parentStateAction = getRunningTimeEventAction(workflowInstanceProxy, parentState, nearestToTrigger);
      
      pendingTimeEventAction = nearestTriggerAction(workflowInstanceProxy, pendingTimeEventAction, parentStateAction);
      
    }
    
    return pendingTimeEventAction;
  }
  
  /**
   * Picks the action due first. A null or untriggered argument always loses. When both have dates,
   * a tie keeps stateAction1. When only one has a date, that one is kept. When neither does,
   * stateAction2 is returned. Each call computes both target dates again.
   */
  public static StateActionDefinition nearestTriggerAction(WorkflowAPIInstanceLazyLoadProxy workflowInstanceProxy, StateActionDefinition stateAction1, StateActionDefinition stateAction2) throws DataSetException, ParseException, ConfigurationException, WorkflowException{
    if ((stateAction1 == null) || (stateAction1.getTriggerType() == null)) return stateAction2;
    if ((stateAction2 == null) || (stateAction2.getTriggerType() == null)) return stateAction1;
    
    Date event1Date = getTargetDateForTriggerStateAction(workflowInstanceProxy.getWorkflowAPIInstance(), stateAction1.getStateActionRecord());
    Date event2Date = getTargetDateForTriggerStateAction(workflowInstanceProxy.getWorkflowAPIInstance(), stateAction2.getStateActionRecord());
    
    if(event1Date != null && event2Date != null) {
      if (event2Date.before(event1Date)) {
        return stateAction2;
      }
      return stateAction1;
    } else {
      return event1Date == null ? stateAction2 : stateAction1;
    }
    
  }
  
  /**
   * Uses first-found mode, which can stop at the first triggered action instead of comparing dates
   * across all candidates.
   */
  public static boolean hasTimeEvents(WorkflowAPIInstanceLazyLoadProxy workflowInstanceProxy) throws DataSetException, ConfigurationException, WorkflowException, ParseException {
    StateActionDefinition runningTimeEventAction = getRunningTimeEventAction(workflowInstanceProxy, false);
    
    return runningTimeEventAction != null;
  }
  
  /**
   * Gets the action with a trigger that will ,or could, execute next - either at the present state or in its sub-processes
   * 
   * @param workflowInstanceProxy
   * @param nearestToTrigger - whether or not to return the nearest or the first action with a trigger
   * @return
   */
  public static StateActionDefinition getRunningTimeEventAction(WorkflowAPIInstanceLazyLoadProxy workflowInstanceProxy, boolean nearestToTrigger) throws DataSetException, ConfigurationException, WorkflowException, ParseException {
    
    // The instance's workflow definition and current state are looked up afresh on each call, and
    // the state is matched by the keyword of the lazily loaded state record.
    WorkflowDefinition workflow = WorkflowManager.getInstance().getWorkflowDefinition(workflowInstanceProxy.getWorkflowInstance().getWorkflowId(), false);
    StateDefinition workflowState = workflow.getState(HibernateUtil.getOrLazyLoad(workflowInstanceProxy.getWorkflowInstance().getWorkflowState()).getKeyword());
    StateActionDefinition pendingTimeEventAction = null;
    Map<String, StateActionDefinition> immediateActions = null;
    
    // A non-null state action id means the instance itself runs inside an action's sub-process, so
    // only the actions following that action are candidates.
    if (workflowInstanceProxy.getWorkflowInstance().getWorkflowStateActionId() != null) {
      //This is a sub-process: get the imediate states of the current action
      WorkflowStateAction stateAction = HibernateUtil.getOrLazyLoad(workflowInstanceProxy.getWorkflowInstance().getWorkflowStateAction());
      immediateActions = workflowState.getActionsForAction(workflowState.getAction(stateAction.getKeyword()), false);
    } else {
      //This is a top level process: get the imediate states of the current state
      if(workflowState != null) {
        immediateActions = workflowState.getDirectActions();
      }
    } 
    
    if ((immediateActions != null) && (!immediateActions.isEmpty())) {
      for (StateActionDefinition action : immediateActions.values()) {
        // Only actions reporting isTriggered are considered. In first-found mode the loop stops at
        // the first one, because nearestTriggerAction never returns null when given a non-null
        // action.
        if (action.isTriggered()) {
          pendingTimeEventAction = nearestTriggerAction(workflowInstanceProxy, pendingTimeEventAction, action);
          if ((pendingTimeEventAction != null) && (!nearestToTrigger)) {
            break;
          }
        }
      }
    }
    
    //Look inside to the process if we didn't find one yet.
    if (((pendingTimeEventAction == null) || (nearestToTrigger)) && (workflowState != null) && (workflowState.getStateRecord().getWorkflowSubProcess() != null)) {
      pendingTimeEventAction = nearestTriggerAction(workflowInstanceProxy, pendingTimeEventAction, getRunningTimeEventAction(workflowInstanceProxy, workflowState, nearestToTrigger));
    }
    
    return pendingTimeEventAction;
  }
  
  /**
   * Compares the constant's name, not its database code, ignoring case, so "date" matches DATE but
   * "DT" does not. These overloads sit beside Enum.equals and do not replace it.
   */
  public boolean equals(String type) {
    return this.name().equalsIgnoreCase(type);
  }

  /**
   * Compares this constant's database code with the record's stored trigger type, ignoring case; a
   * null record gives false.
   */
  public boolean equals(WorkflowStateAction workflowStateAction) {
    return (workflowStateAction != null) && (this.toDBRepresentation().equalsIgnoreCase(workflowStateAction.getTriggerType()));
  }
  
  public boolean equals(StateActionDefinition actionDefinition) {
    return (actionDefinition != null) && (equals(actionDefinition.getStateActionRecord()));
  }
  
  /**
   * Builds a multi-line label from the action's trigger id and params. The wording comes from this
   * constant, not from the action's stored trigger type.
   */
  public String getTriggerDescriptionForDiagram(StateActionDefinition stateActionDefinition) {
    String triggerID = stateActionDefinition.getStateActionRecord().getTriggerId();
    boolean truncateToDay = (triggerID !=null) && triggerID.endsWith("T");
    
    // Two extras to the date-time triggers, business days and run only once
    Map<String, String> triggerParams = CollectionUtils.keyValueStringToMap(stateActionDefinition.getStateActionRecord().getTriggerParams());
    
    if (triggerParams == null) {
      triggerParams = new HashMap<String, String>();
    }
    
    if (truncateToDay) {
      triggerID = triggerID.substring(0, triggerID.length()-1);
    }
    
    String conditionSuffixText = "";
    boolean businessDays = triggerParams.containsKey(TriggeredStateActionDefinition.BUSINESS_DAYS) && Boolean.parseBoolean(triggerParams.get(TriggeredStateActionDefinition.BUSINESS_DAYS));
    boolean runOnlyOnce  = triggerParams.containsKey(TriggeredStateActionDefinition.RUN_ONLY_ONCE)  && Boolean.parseBoolean(triggerParams.get(TriggeredStateActionDefinition.RUN_ONLY_ONCE));
    
    if(businessDays) {
      conditionSuffixText = "\n(business days)";
    }

    if(runOnlyOnce) {
      // This assignment replaces the business-days text, so when both flags are set only the
      // one-time suffix appears.
      conditionSuffixText = "\n(one time only)";
    }

    switch(this) {
      case DATE:
      case DAY_OF_MONTH:
        return triggerID;
        
      case TIME_SINCE_CONTEXT_PARAM:
      case TIME_BEFORE_CONTEXT_PARAM:
        
        // For "due|3600|600" the label is the formatted 3,600,000 ms, then "since", then "${due}",
        // then the 600-second note; a zero offset prints "When" followed by the variable. Fewer
        // than two parts gives no label.
        String[] parts = triggerID.split("\\|");
        if (parts.length >= 2) {
          String contextVariableID = parts[0];
          long numberSeconds = Integer.parseInt(parts[1]);
          StringBuilder b = new StringBuilder();
          if(numberSeconds == 0) {
            b.append("When") ;
          } else {
            b.append(DateUtils.getTimePassedAsFormattedString((numberSeconds*1000), true));
            b.append("\n");
            b.append(this == TIME_BEFORE_CONTEXT_PARAM ? "before" : "since");
          }
          b.append("\n${" + contextVariableID + "}" + conditionSuffixText);
  
          if(parts.length > 2) {
            b.append("\n(" + DateUtils.getTimePassedAsFormattedString((Long.parseLong(parts[2])*1000), true) + " after first exec)");
          }
          
          return b.toString();
        }
        return null;
        
      case TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS:
        // Only the context variable name is shown, since the day count is known only at run time.
        parts = triggerID.split("\\|");
        String contextVariableID = parts[0];
        
        return "${" + contextVariableID + "}\nsince\nsub process entry" + conditionSuffixText;
        
      case TIME_SINCE_LAST_ACTION:
      case TIME_SINCE_PROCESS_START:
      case TIME_SINCE_SUB_PROCESS_START:
        String referenceText = (this == TIME_SINCE_LAST_ACTION ? "last action" : this == TIME_SINCE_PROCESS_START ? "process start" : "sub process entry");
        // Seconds are multiplied by 1000 because the formatter takes milliseconds. The second
        // part, when present, is shown as the interval used after the first execution.
        if (triggerID.contains("|")) {
          String[] triggerIDParts = triggerID.split("\\|");
          long numberSeconds = Integer.parseInt(triggerIDParts[0]);
          long numberSecondsAfterFirstExecution = Integer.parseInt(triggerIDParts[1]);

          return DateUtils.getTimePassedAsFormattedString((numberSeconds*1000), true) + "\nsince\n" + referenceText + conditionSuffixText + 
                 "\n(" + DateUtils.getTimePassedAsFormattedString((numberSecondsAfterFirstExecution*1000), true) + " after first exec)";
        } else {
          long numberSeconds = Integer.parseInt(triggerID);
          return DateUtils.getTimePassedAsFormattedString((numberSeconds*1000),true) + "\nsince\n" + referenceText + conditionSuffixText;
        }
 
      default:
        return null;  
    }
  }
  
  /**
   * Writes the id that getTargetDateForTriggerStateAction splits on "|". Example: ("due", 3600,
   * 600L, true) gives "due|3600|600T", and a blank variable gives "3600|600T". The "T" goes last
   * because the parser strips it before splitting.
   */
  public String getTriggerIDForAfterSeconds(String contextVarID, long seconds, Long secondsAfterFirstExecution, boolean truncToStartOfDay) {
    StringBuilder b = new StringBuilder();
    
    if(StringUtils.isNotBlank(contextVarID)) {
      b.append(contextVarID + "|");
    }
    
    b.append(seconds);
    
    if (secondsAfterFirstExecution != null) {
      b.append("|");
      b.append(secondsAfterFirstExecution);
    }
    
    if(truncToStartOfDay) {
      b.append("T");
    }
    
    return b.toString();
  }
  
  public String getTriggerIDForAfterSeconds(String contextVarID, long seconds, boolean truncToStartOfDay) {  
    return getTriggerIDForAfterSeconds(contextVarID, seconds, null, truncToStartOfDay);
  }
  
  /**
   * Produces the string that the DATE branch parses back with DateUtils.stringToSimpleDateTime.
   */
  public String getTriggerIDForOnDate(Date date) {
    StringBuilder b = new StringBuilder();
    b.append(DateUtils.simpleDateTimeToString(date));
    
    return b.toString();
  }
    
  /**
   * The month is written 1-based, e.g. (15, 3) gives "15/3"; the DAY_OF_MONTH branch subtracts one
   * for Calendar.
   */
  public String getTriggerIDForOnDayOfMonth(int day, int month) {
    StringBuilder b = new StringBuilder();
    b.append(day + "/" + month);
    
    return b.toString();
  }
  
  public boolean isTimeBased() {
    // The argument is an enum constant, so this resolves to Enum.equals and compares identity
    // rather than using the string or record overloads above.
    return !this.equals(WorkflowActionTriggers.EVENT);
  }
  
  /**
   * Gives the codes that fromDB(String) reads back. A change here without the matching change
   * there breaks the lookup of stored triggers.
   */
  public String toDBRepresentation() {
    
    switch(this) {
      case TIME_SINCE_LAST_ACTION:
        return "LA";
      case TIME_SINCE_PROCESS_START:
        return "PS";
      case TIME_SINCE_SUB_PROCESS_START:
        return "SS";
      case TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS:
        return "SD";
      case DATE:
        return "DT";
      case DAY_OF_MONTH:
        return "DM";
      case TIME_BEFORE_CONTEXT_PARAM:
        return "BC";
      case TIME_SINCE_CONTEXT_PARAM:
        return "SC";
      case EVENT:
        return "EV";
      default:
        return null;
    }
  }
}
