package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's unit of work run inside a transaction.
 */
public interface TransactionExecuter<T> {

	T executeLogic(IBeanAttributes... beans) throws Exception;
}
