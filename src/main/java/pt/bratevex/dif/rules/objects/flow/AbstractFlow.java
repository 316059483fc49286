package pt.bratevex.dif.rules.objects.flow;

import pt.bratevex.dif.rules.objects.AbstractContribution;

/**
 * Base class for flows. Each class extending this abstract is a Flow.
 */
public abstract class AbstractFlow extends AbstractContribution {

    protected <T> FlowActionResult<T> newFlowActionResult(FlowActionResults result, T value, Exception exception) {
        return new FlowActionResult<T>(result, value, exception);
    }

    /**
     * Shortcut for a result whose condition did not hold; the value and exception are still
     * carried along.
     */
    protected <T> FlowActionResult<T> newFlowActionResultConditionFailed(T value, Exception exception) {
        return new FlowActionResult<T>(FlowActionResults.CONDITION_FAILED, value, exception);
    }

}
