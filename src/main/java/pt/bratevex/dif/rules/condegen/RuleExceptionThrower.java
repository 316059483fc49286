/*
 * Central place that creates and raises the rules system's exceptions. The get methods return an
 * exception for the caller to throw, while the throw methods raise it directly. Callers reach one
 * shared instance through getInstance.
 */
package pt.bratevex.dif.rules.condegen;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.ConditionRuleInvalidException;
import pt.bratevex.dif.rules.exceptions.rules.RuleDoesNotExistException;
import pt.bratevex.dif.rules.exceptions.rules.RuleException;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.utils.common.StringUtils;

public class RuleExceptionThrower {

    private static RuleExceptionThrower m_instance = null;

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static RuleExceptionThrower getInstance() {
        if (m_instance == null)
            m_instance = new RuleExceptionThrower();
        return m_instance;
    }

    public RuleException getConditionRuleInvalid(RuleDescriptor rule) {
        return new ConditionRuleInvalidException(rule);
    }

    /**
     * A null or empty reason falls back to the constructor without a reason.
     */
    public RuleException getConditionRuleInvalid(RuleDescriptor rule, String reason) {
        if (reason == null || "".equals(reason))
            return new ConditionRuleInvalidException(rule);
        else
            return new ConditionRuleInvalidException(rule, reason);
    }

    /**
     * Unlike the two-argument form, a blank reason (including one of only whitespace) is passed on
     * as null together with the result.
     */
    public RuleException getConditionRuleInvalid(RuleDescriptor rule, String reason, RuleResult<?> ruleResult) {
        if (StringUtils.isNotBlank(reason))
            return new ConditionRuleInvalidException(rule, reason, ruleResult);
        else
            return new ConditionRuleInvalidException(rule, null, ruleResult);
    }

    /**
     * Passes a null reason, so it throws the same kind of exception as
     * getConditionRuleInvalid(rule).
     */
    public void throwConditionRuleInvalid(RuleDescriptor rule) throws RuleException {
        throw getConditionRuleInvalid(rule, null);
    }

    public void throwMissingContextException(String classContextInstance, String param) throws MissingContextException {
        throw new MissingContextException(classContextInstance, param);
    }

    public void throwRuleDoesNotExist(String uniqueID) throws RuleException {
        throw new RuleDoesNotExistException(uniqueID);
    }

    public void throwRuleException(RuleDescriptor rule, Exception exception) throws RuleException {
        throw new RuleException(rule, exception);
    }

    public void throwRuleException(RuleDescriptor rule, String reason) throws RuleException {
        throw new RuleException(rule, reason);
    }
}
