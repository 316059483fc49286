/*
 * Callback that receives a ClassesRegistry for registering rule classes.
 */
package pt.bratevex.dif.rules.registration;

public interface IRulesRegistrator {

    void registerRules(ClassesRegistry registrator);

}
