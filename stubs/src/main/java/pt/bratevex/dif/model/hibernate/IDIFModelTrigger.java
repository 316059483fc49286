package pt.bratevex.dif.model.hibernate;

/**
 * Stand-in for the framework's model trigger: run by the data sets on each change of its entity.
 */
public interface IDIFModelTrigger<T> {

	boolean execute(T bean, DMLOperation operation);
}
