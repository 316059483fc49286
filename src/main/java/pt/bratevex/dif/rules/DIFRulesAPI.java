package pt.bratevex.dif.rules;

import pt.bratevex.dif.dem.interfaces.IDIFAPI;

/**
 * The rules system's API, registered with the framework's APIs under its simple class name.
 */
public class DIFRulesAPI implements IDIFAPI {

}
