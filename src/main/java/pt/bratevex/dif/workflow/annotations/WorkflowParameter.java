package pt.bratevex.dif.workflow.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies an input parameter to be presented to the user on a process transition.
 * <p/>
 * Optionally the user can provide a list of already identified parameter options.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowParameter {

    /**
     * An ID for the parameter.
     * <p/>
     * By default it will be the lower-cased class name.
     *
     * @return the id
     */
    String id() default "CGID:Must generate ID from lower-case class name";

    /**
     * Name to be presented to the user
     *
     * @return the name parameter
     */
    String name();

    
    /**
     * List of available values to be presented to the user
     *
     * @return the list of values
     */
    String listOfValues() default "CGID:Parameter ommited";

}
