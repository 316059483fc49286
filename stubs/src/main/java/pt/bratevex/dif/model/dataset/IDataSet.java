package pt.bratevex.dif.model.dataset;

/**
 * Stand-in for the framework's data set of beans.
 */
public interface IDataSet<T> {

	void delete(String id) throws DataSetException;

	void delete(T bean) throws DataSetException;

	T insert(T bean) throws DataSetException;

	Query<T> query();

	T update(T bean) throws DataSetException;
}
