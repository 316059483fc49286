package pt.bratevex.dif.model.dataset;

import java.io.Serializable;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.utils.TransactionExecuter;

/**
 * Stand-in for the framework's data set over a Hibernate entity: each change fires the entity's
 * model triggers first, and runs in the current transaction or in one of its own.
 */
public class HibernateDataSet<T> implements IDataSet<T> {

	private final Class<T> clazz;

	public HibernateDataSet(Class<T> clazz) {
		this.clazz = clazz;
	}

	public void delete(String id) throws DataSetException {
		T bean = get(Long.valueOf(id));
		if (bean != null) {
			delete(bean);
		}
	}

	public void delete(final T bean) throws DataSetException {
		execute(beans -> {
			DIFModel.fireTriggers(bean, pt.bratevex.dif.model.hibernate.DMLOperation.DELETE);
			DIFRepositoryFactory.getSession().delete(bean);
			return null;
		});
	}

	private <R> R execute(TransactionExecuter<R> task) throws DataSetException {
		try {
			return DIFRepositoryFactory.executeTaskSameTransaction(task);
		} catch (Exception e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * The record with this ID, or null; a failure to read it is unchecked, as the entities' getInstance
	 * declares none.
	 */
	public T get(final Serializable id) {
		try {
			return execute(beans -> clazz.cast(DIFRepositoryFactory.getSession().get(clazz, id)));
		} catch (DataSetException e) {
			throw new IllegalStateException(e);
		}
	}

	Class<T> getEntityClass() {
		return clazz;
	}

	/**
	 * A lazy proxy of the record with this ID.
	 */
	public T getProxy(Serializable id) {
		return clazz.cast(DIFRepositoryFactory.getSession().load(clazz, id));
	}

	public T insert(final T bean) throws DataSetException {
		return execute(beans -> {
			DIFModel.fireTriggers(bean, pt.bratevex.dif.model.hibernate.DMLOperation.INSERT);
			DIFRepositoryFactory.getSession().save(bean);
			return bean;
		});
	}

	public Query<T> query() {
		return new Query<T>(this);
	}

	public T update(final T bean) throws DataSetException {
		return execute(beans -> {
			DIFModel.fireTriggers(bean, pt.bratevex.dif.model.hibernate.DMLOperation.UPDATE);
			return clazz.cast(DIFRepositoryFactory.getSession().merge(bean));
		});
	}
}
