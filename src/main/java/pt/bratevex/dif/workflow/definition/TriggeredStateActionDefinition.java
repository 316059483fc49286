/*
 * Configures when a triggered workflow state action fires, through chained calls that each return
 * the same definition. Most on* methods scale their amount down to seconds (days to hours by 24,
 * hours or minutes to seconds by 3600 or 60) and end in innerSetTrigger, which writes the trigger
 * type and trigger id onto the state action record held by the superclass. onDate and onDayOfMonth
 * write those two fields directly instead. runOnlyOnce and setBusinessDays read, change and
 * rewrite the record's separate trigger parameter string, so they combine with each other and with
 * any trigger call in either order. Each trigger call overwrites both type and id, so the last one
 * wins.
 */
package pt.bratevex.dif.workflow.definition;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.utils.common.CollectionUtils;

/**
 * Configures the definition of a workflow state action that is triggerable.
 */
public class TriggeredStateActionDefinition extends StateActionDefinition {

    /**
     * Key under which setBusinessDays stores its flag in the trigger parameter string.
     */
    public static final String BUSINESS_DAYS = "businessDays";

    /**
     * Key under which runOnlyOnce stores its flag in the trigger parameter string.
     */
    public static final String RUN_ONLY_ONCE = "runOnlyOnce";

    /**
     * No trigger is chosen here, so one of the on* methods is expected to follow before the record
     * holds a trigger type and id.
     */
    public TriggeredStateActionDefinition(StateDefinition stateDefinition, String keyword, String name) {

        // Passes null for two superclass arguments and fixed booleans false, false, true, so every
        // triggered definition starts with the same settings.
        super(stateDefinition, keyword, name, null, null, false, false, true);
    }

    /**
     * Merges one entry into the key/value string kept on the record and keeps every other entry
     * already there.
     */
    private void addTriggerParameter(String paramName, String paramValue) {

        Map<String, String> triggerParameters = CollectionUtils
                .keyValueStringToMap(getStateActionRecord().getTriggerParams());
        // Parsing may yield null, for example before any parameter has been written, so a fresh
        // map stands in and the first put still works.
        if (triggerParameters == null) {
            triggerParameters = new HashMap<>();
        }
        // An existing key is replaced, so calling the same setter twice keeps only the last value.
        triggerParameters.put(paramName, paramValue);
        getStateActionRecord().setTriggerParams(CollectionUtils.keyValueMapToString(triggerParameters));
    }

    /**
     * Trigger type and trigger id are written together, so the record never pairs one trigger's
     * type with another's id. A null secondsAfterFirstExecution is passed through as null.
     */
    private TriggeredStateActionDefinition innerSetTrigger(WorkflowActionTriggers trigger, String contextVarID,
            long seconds, Long secondsAfterFirstExecution, boolean runOnStartOfDay) {

        getStateActionRecord().setTriggerType(trigger.toDBRepresentation());
        // The id is derived from the trigger kind together with the context variable, delay,
        // optional repeat and start-of-day flag, so one trigger kind can encode different
        // schedules.
        getStateActionRecord().setTriggerId(trigger.getTriggerIDForAfterSeconds(contextVarID, seconds,
                secondsAfterFirstExecution, runOnStartOfDay));

        return this;
    }

    /**
     * A fixed-date trigger holds no delay, repeat or start-of-day data; the whole schedule is
     * encoded from the date alone.
     */
    public TriggeredStateActionDefinition onDate(Date date) {

        getStateActionRecord().setTriggerType(WorkflowActionTriggers.DATE.toDBRepresentation());
        getStateActionRecord().setTriggerId(WorkflowActionTriggers.DATE.getTriggerIDForOnDate(date));

        return this;
    }

    /**
     * The id is built from the day and month pair only.
     */
    public TriggeredStateActionDefinition onDayOfMonth(int day, int month) {

        getStateActionRecord().setTriggerType(WorkflowActionTriggers.DAY_OF_MONTH.toDBRepresentation());
        getStateActionRecord().setTriggerId(WorkflowActionTriggers.DAY_OF_MONTH.getTriggerIDForOnDayOfMonth(day, month));

        return this;
    }

    /**
     * Scales days to hours and then to seconds in onHours: 2 days gives 48 hours, which gives
     * 172800 seconds.
     */
    public TriggeredStateActionDefinition onDays(long days, boolean runAtStartOfDay) {

        return onHours(days * 24, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDays(long days, long dayAfterFirstExecution, boolean runAtStartOfDay) {

        // The cast boxes the product, so the repeat value reaching onHours is never null here: 1
        // day between runs becomes 24 hours, then 86400 seconds.
        return onHours(days * 24, (Long) (dayAfterFirstExecution * 24), runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysAfterContextVar(String contextParam, long days,
            boolean runAtStartOfDay) {

        return onHoursAfterContextVar(contextParam, days * 24, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysAfterContextVar(String contextParam, long days,
            long daysAfterFirstExecution, boolean runAtStartOfDay) {

        return onHoursAfterContextVar(contextParam, days * 24, (Long) (daysAfterFirstExecution * 24), runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysAfterProcessStart(long days, boolean runAtStartOfDay) {

        return onHoursAfterProcessStart(days * 24, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysAfterProcessStart(long days, long daysAfterFirstExecution,
            boolean runAtStartOfDay) {

        return onHoursAfterProcessStart(days * 24, (Long) (daysAfterFirstExecution * 24), runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysBeforeContextVar(String contextParam, long days,
            boolean runAtStartOfDay) {

        return onHoursBeforeContextVar(contextParam, days * 24, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysBeforeContextVar(String contextParam, long days,
            long daysAfterFirstExecution, boolean runAtStartOfDay) {

        // The long product is boxed to pick the overload that takes a repeat value; 3 days becomes
        // 72 hours, then 259200 seconds.
        return onHoursBeforeContextVar(contextParam, days * 24, daysAfterFirstExecution * 24, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysForSubProcess(long days, boolean runAtStartOfDay,
            boolean sinceSubProcessStart) {

        // A null repeat is handed down unchanged, so the trigger id gets no repeat.
        return onDaysForSubProcess(days, null, runAtStartOfDay, sinceSubProcessStart);
    }

    public TriggeredStateActionDefinition onDaysForSubProcess(long days, Long daysAfterFirstExecution,
            boolean runAtStartOfDay, boolean sinceSubProcessStart) {

        // The flag only chooses the reference point: the sub-process start or the last action.
        WorkflowActionTriggers triggerType = sinceSubProcessStart
                ? WorkflowActionTriggers.TIME_SINCE_SUB_PROCESS_START
                : WorkflowActionTriggers.TIME_SINCE_LAST_ACTION;

        // Converts days to seconds in one step (1 day = 86400 seconds); all products use long
        // arithmetic, so a very large count wraps around without an error.
        return innerSetTrigger(triggerType, null, days * 24 * 60 * 60,
                daysAfterFirstExecution == null ? null : daysAfterFirstExecution * 24 * 60 * 60, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onDaysForSubProcessWithCustomReferenceDays(
            String contextVarReferenceHelper, boolean runAtStartOfDay) {

        // The delay is 0 because the reference days come from the named context variable, not from
        // an argument.
        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_SUB_PROCESS_START_CUSTOM_REFERENCE_DAYS,
                contextVarReferenceHelper, 0, null, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHours(long hours, boolean runAtStartOfDay) {

        // Without a repeat value the action is scheduled once relative to the last action.
        return onHours(hours, null, runAtStartOfDay);

    }

    public TriggeredStateActionDefinition onHours(long hours, Long hoursAfterFirstExecution,
            boolean runAtStartOfDay) {

        // Hours become seconds by 3600, so 5 hours is 18000 seconds; a null repeat stays null
        // instead of being multiplied.
        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_LAST_ACTION, null, hours * 60 * 60,
                hoursAfterFirstExecution == null ? null : hoursAfterFirstExecution * 60 * 60, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursAfterContextVar(String contextVar, long hours,
            boolean runAtStartOfDay) {

        return onHoursAfterContextVar(contextVar, hours, null, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursAfterContextVar(String contextVar, long hours,
            Long hoursAfterFirstExecution, boolean runAtStartOfDay) {

        // Same conversion as onHours, but the delay counts from the time held in the given context
        // variable.
        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_CONTEXT_PARAM, contextVar, hours * 60 * 60,
                hoursAfterFirstExecution == null ? null : hoursAfterFirstExecution * 60 * 60, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursAfterProcessStart(long hours, boolean runAtStartOfDay) {

        return onHoursAfterProcessStart(hours, null, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursAfterProcessStart(long hours, Long hoursAfterFirstExecution,
            boolean runAtStartOfDay) {

        // The delay counts from the start of the process.
        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_PROCESS_START, null, hours * 60 * 60,
                hoursAfterFirstExecution == null ? null : hoursAfterFirstExecution * 60 * 60, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursBeforeContextVar(String contextVar, long hours,
            boolean runAtStartOfDay) {

        return onHoursBeforeContextVar(contextVar, hours, null, runAtStartOfDay);
    }

    public TriggeredStateActionDefinition onHoursBeforeContextVar(String contextVar, long hours,
            Long hoursAfterFirstExecution, boolean runAtStartOfDay) {

        // The delay counts backwards from the time held in the context variable.
        return innerSetTrigger(WorkflowActionTriggers.TIME_BEFORE_CONTEXT_PARAM, contextVar, hours * 60 * 60,
                hoursAfterFirstExecution == null ? null : hoursAfterFirstExecution * 60 * 60, runAtStartOfDay);
    }

    /**
     * The minute and second methods take no start-of-day argument; they reach innerSetTrigger with
     * false.
     */
    public TriggeredStateActionDefinition onMinutes(long minutes) {

        return onSeconds(minutes * 60);
    }

    public TriggeredStateActionDefinition onMinutes(long minutes, long minutesAfterFirstExecution) {

        // 10 minutes with a 5-minute repeat becomes 600 seconds with a 300-second repeat.
        return onSeconds(minutes * 60, minutesAfterFirstExecution * 60);
    }

    public TriggeredStateActionDefinition onMinutesAfterContextVar(String contextParam, long minutes) {

        return onSecondsAfterContextVar(contextParam, minutes * 60);
    }

    public TriggeredStateActionDefinition onMinutesAfterContextVar(String contextParam, long minutes,
            long minutesAfterFirstExecution) {

        // The long repeat is boxed to match the Long parameter, so it is never null on this path.
        return onSecondsAfterContextVar(contextParam, minutes * 60, minutesAfterFirstExecution * 60);
    }

    public TriggeredStateActionDefinition onMinutesAfterProcessStart(long minutes) {

        return onSecondsAfterProcessStart(minutes * 60);
    }

    public TriggeredStateActionDefinition onMinutesAfterProcessStart(long minutes, long minutesAfterFirstExecution) {

        return onSecondsAfterProcessStart(minutes * 60, minutesAfterFirstExecution * 60);
    }

    public TriggeredStateActionDefinition onMinutesBeforeContextVar(String contextParam, long minutes) {

        return onSecondsBeforeContextVar(contextParam, minutes * 60);
    }

    public TriggeredStateActionDefinition onMinutesBeforeContextVar(String contextParam, long minutes,
            long minutesAfterFirstExecution) {

        return onSecondsBeforeContextVar(contextParam, minutes * 60, minutesAfterFirstExecution * 60);
    }

    public TriggeredStateActionDefinition onSeconds(long seconds) {

        // The repeat is null and the start-of-day flag is false, so this is a single delay from
        // the last action.
        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_LAST_ACTION, null, seconds, null, false);
    }

    public TriggeredStateActionDefinition onSeconds(long seconds, long secondsAfterFirstExecution) {

        // innerSetTrigger already returns this object, so the explicit return is the same as
        // returning its result.
        innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_LAST_ACTION, null, seconds, secondsAfterFirstExecution,
                false);

        return this;
    }

    public TriggeredStateActionDefinition onSecondsAfterContextVar(String contextVar, long seconds) {

        // Delegates with a null repeat, so the trigger fires once after the context variable's
        // time.
        return onSecondsAfterContextVar(contextVar, seconds, null);
    }

    public TriggeredStateActionDefinition onSecondsAfterContextVar(String contextVar, long seconds,
            Long secondsAfterFirstExecution) {

        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_CONTEXT_PARAM, contextVar, seconds,
                secondsAfterFirstExecution, false);
    }

    public TriggeredStateActionDefinition onSecondsAfterProcessStart(long seconds) {

        // Delegates with a null repeat, giving one firing after the process start.
        return onSecondsAfterProcessStart(seconds, null);
    }

    public TriggeredStateActionDefinition onSecondsAfterProcessStart(long seconds,
            Long secondsAfterFirstExecution) {

        return innerSetTrigger(WorkflowActionTriggers.TIME_SINCE_PROCESS_START, null, seconds,
                secondsAfterFirstExecution, false);
    }

    public TriggeredStateActionDefinition onSecondsBeforeContextVar(String contextVar, long seconds) {

        // Delegates with a null repeat, giving one firing before the context variable's time.
        return onSecondsBeforeContextVar(contextVar, seconds, null);
    }

    public TriggeredStateActionDefinition onSecondsBeforeContextVar(String contextVar, long seconds,
            Long secondsAfterFirstExecution) {

        return innerSetTrigger(WorkflowActionTriggers.TIME_BEFORE_CONTEXT_PARAM, contextVar, seconds,
                secondsAfterFirstExecution, false);
    }

    /**
     * Only ever stores "true"; nothing here removes the entry once it is set.
     */
    public TriggeredStateActionDefinition runOnlyOnce() {

        addTriggerParameter(RUN_ONLY_ONCE, Boolean.TRUE.toString());

        return this;
    }

    /**
     * Stores "true" or "false" explicitly, so passing false leaves a recorded false entry rather
     * than removing the key.
     */
    public TriggeredStateActionDefinition setBusinessDays(boolean businessDays) {

        addTriggerParameter(BUSINESS_DAYS, Boolean.toString(businessDays));

        return this;
    }

}
