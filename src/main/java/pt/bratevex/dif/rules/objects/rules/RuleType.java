/*
 * Rule kinds; RuleDescriptor gives EVALUATION rules a boolean result.
 */
package pt.bratevex.dif.rules.objects.rules;

public enum RuleType {

    EVALUATION, EXECUTION
}
