package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stand-in for the framework's in-memory data set. With change tracking on, inserts, updates and
 * deletes are kept as changes (an update keeps the attribute values the bean had when it came in),
 * and persistChanges writes them to another data set.
 */
public class ListDataSet<T> implements IDataSet<T> {

	/**
	 * Told of each change persistChanges writes.
	 */
	public interface ChangeListener {

		void onChange(DMLOperation operation, Map<String, Object> oldValues, Object bean);
	}

	private final List<T> beans = new ArrayList<T>();

	private final Map<Object, ChangeDescriptor<T>> changes = new LinkedHashMap<Object, ChangeDescriptor<T>>();

	private final String idAttribute;

	private IDGeneratorSequencial idGenerator;

	private final Map<T, Map<String, Object>> originalValues = new IdentityHashMap<T, Map<String, Object>>();

	private boolean trackChanges;

	public ListDataSet(Class<T> clazz, String idAttribute) {
		this.idAttribute = idAttribute;
	}

	public void delete(String id) throws DataSetException {
		for (T bean : new ArrayList<T>(beans)) {
			if (id.equals(String.valueOf(property(bean, idAttribute)))) {
				delete(bean);
			}
		}
	}

	public void delete(T bean) throws DataSetException {
		beans.remove(bean);
		if (trackChanges) {
			ChangeDescriptor<T> change = changes.remove(property(bean, idAttribute));
			if (change == null || change.getOperation() != DMLOperation.INSERT) {
				changes.put(property(bean, idAttribute), new ChangeDescriptor<T>(DMLOperation.DELETE, bean, originalValues.get(bean)));
			}
		}
	}

	public Map<Object, ChangeDescriptor<T>> getChanges() {
		return changes;
	}

	public T insert(T bean) throws DataSetException {
		try {
			if (idGenerator != null && property(bean, idAttribute) == null) {
				PropertyUtils.setProperty(bean, idAttribute, idGenerator.next());
			}
			originalValues.put(bean, PropertyUtils.describe(bean));
		} catch (Exception e) {
			throw new DataSetException(e);
		}
		beans.add(bean);
		if (trackChanges) {
			changes.put(property(bean, idAttribute), new ChangeDescriptor<T>(DMLOperation.INSERT, bean, null));
		}
		return bean;
	}

	/**
	 * Writes the changes to the target data set in the order they were made (a new bean loses its
	 * temporary ID), tells the listener of each, and starts a new change set.
	 */
	public void persistChanges(IDataSet<T> target, ChangeListener listener) throws DataSetException {
		for (ChangeDescriptor<T> change : changes.values()) {
			T bean = change.getBeanInstance();
			if (change.getOperation() == DMLOperation.INSERT) {
				try {
					PropertyUtils.setProperty(bean, idAttribute, null);
				} catch (Exception e) {
					throw new DataSetException(e);
				}
				bean = target.insert(bean);
			} else if (change.getOperation() == DMLOperation.UPDATE) {
				bean = target.update(bean);
			} else {
				target.delete(bean);
			}
			listener.onChange(change.getOperation(), change.getOldValues(), bean);
		}
		changes.clear();
	}

	private Object property(T bean, String name) {
		try {
			return PropertyUtils.getProperty(bean, name);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public Query<T> query() {
		return new Query<T>(beans);
	}

	public void setIdGenerator(IDGeneratorSequencial idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setTrackChanges(boolean trackChanges) {
		this.trackChanges = trackChanges;
	}

	public T update(T bean) throws DataSetException {
		if (trackChanges) {
			ChangeDescriptor<T> change = changes.get(property(bean, idAttribute));
			if (change == null || change.getOperation() != DMLOperation.INSERT) {
				changes.put(property(bean, idAttribute), new ChangeDescriptor<T>(DMLOperation.UPDATE, bean, originalValues.get(bean)));
			}
		}
		return bean;
	}
}
