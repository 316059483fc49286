package pt.bratevex.dif.rules.condegen;

import java.util.Map;

import pt.bratevex.dif.rules.exceptions.MissingContextException;

/**
 * Resulting class from the bytecode enhancement that implements this interface
 * automatically acquires the context parameters values.
 * 
 */
public interface IContextParameters {
  
  /**
   * The generated implementation reads each field by its lower-cased name. A null value throws
   * MissingContextException.
   */
  void initializeContext(Map<String, Object> params) throws MissingContextException;
  
}
