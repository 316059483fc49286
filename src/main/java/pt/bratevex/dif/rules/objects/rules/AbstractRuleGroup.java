/*
 * Base class for rule group classes: it reports no parameter values and offers helpers that build
 * a RuleResult from an exception, or from a success flag and a value.
 */
package pt.bratevex.dif.rules.objects.rules;

import java.util.Collections;
import java.util.Map;

import pt.bratevex.dif.rules.objects.AbstractContribution;

public abstract class AbstractRuleGroup
    extends AbstractContribution {

    @Override
    protected Map<String, Object> getParameterValues() {
        return Collections.emptyMap();
    }

    protected <T> RuleResult<T> newRuleResult(Exception exception) {
        return new RuleResult<T>(exception);
    }

    protected <T> RuleResult<T> newRuleResult(boolean success, T result) {
        return new RuleResult<T>(success, result);
    }
}
