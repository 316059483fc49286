/*
 * Runtime-retained method annotation for a Rule evaluation; only description must be given.
 */
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a method as a Rule evaluation.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleEvaluation {
  
  String name() default "CGID:Must generate ID from lower-case class name";
  String description();
  /**
   * A leading "!" inverts the condition; null or this exact default means there is none.
   */
  String conditionRule() default "CGID:Parameter ommited"; 
  
}
