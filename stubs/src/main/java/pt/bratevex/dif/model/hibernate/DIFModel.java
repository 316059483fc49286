package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the framework's model triggers: registered per entity class and operation, fired by
 * the data sets before each insert, update and delete, and suspended or resumed per class and
 * operation.
 */
public class DIFModel {

	private static final List<Object[]> triggers = new ArrayList<Object[]>();

	private static final Set<String> suspended = new HashSet<String>();

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static synchronized void fireTriggers(Object bean, DMLOperation operation) {
		if (suspended.contains(bean.getClass().getName() + ":" + operation)) {
			return;
		}
		for (Object[] trigger : triggers) {
			if (((Class<?>) trigger[0]).isInstance(bean) && (trigger[1] == DMLOperation.ALL || trigger[1] == operation)) {
				((IDIFModelTrigger) trigger[2]).execute(bean, operation);
			}
		}
	}

	public static synchronized <T> void registerTrigger(Class<T> clazz, DMLOperation operation, IDIFModelTrigger<T> trigger) {
		triggers.add(new Object[] {clazz, operation, trigger});
	}

	public static synchronized void resumeTriggers(Class<?> clazz, DMLOperation operation) {
		suspended.remove(clazz.getName() + ":" + operation);
	}

	public static synchronized void suspendTriggers(Class<?> clazz, DMLOperation operation) {
		suspended.add(clazz.getName() + ":" + operation);
	}
}
