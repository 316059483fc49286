/*
 * Runtime-retained method annotation for a Flow Action; only description must be given.
 */
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a method as a Flow Action.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlowAction {
  
  String name() default "CGID:Must generate ID from lower-case class name";
  String description();
  /**
   * The enhancer treats null or this exact default as having no condition rule.
   */
  String conditionRule() default "CGID:Parameter ommited"; 
  
}
