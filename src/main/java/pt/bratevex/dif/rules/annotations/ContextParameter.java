package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a contextual parameter that can be passed to a Rule Group or Flow class upon instantiation.
 * 
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextParameter {
  
  // The default is a marker value. The enhancer keys each context value by the lower-cased field
  // name.
  String name() default "CGID:Must generate ID from lower-case class name";
  
}
