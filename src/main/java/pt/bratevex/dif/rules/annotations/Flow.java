/*
 * Runtime-retained type annotation marking a Flow class; the enhancer requires its actions'
 * condition rules to be qualified as "group.rule".
 */
package pt.bratevex.dif.rules.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a Flow class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Flow {
  
  String name() default "CGID:Must generate ID from lower-case class name";
  String parentGroup() default "CGID:Parameter ommited";
  
}
