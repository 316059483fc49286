/*
 * Wraps a form record of type T, telling whether it is dynamic or stage-bound, and persists it,
 * returning a T.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.IBeanAttributes;

public interface IWorkflowFormDefinition<T extends IBeanAttributes> {

	public T getFormRecord();

	public boolean isDynamicForm();

	public boolean isStageForm();

	public T persistToDatabase() throws DataSetException;

}
