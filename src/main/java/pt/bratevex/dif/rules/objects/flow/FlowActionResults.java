/*
 * Outcomes a FlowActionResult can record, including a failed condition.
 */
package pt.bratevex.dif.rules.objects.flow;

public enum FlowActionResults {

    CONDITION_FAILED,
    FAILED,
    SUCCESS

}
