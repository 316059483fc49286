/*
 * Callback that receives a ClassesRegistry for registering flow classes.
 */
package pt.bratevex.dif.rules.registration;

public interface IFlowRegistrator {

    void registerFlow(ClassesRegistry registrator);

}
