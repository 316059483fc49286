/*
 * Declares no fields or methods; the class body is empty.
 */
package pt.bratevex.dif.workflow.definition;

public class WorkflowIDs {
}
