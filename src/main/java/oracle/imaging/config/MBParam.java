package oracle.imaging.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The only purpose of this annotation is to provide a alternate naming
 * convention for parameters since the use of MBean must adhere to the java
 * signature but you want a WLST standard naming convention.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MBParam {
  /**
   * Parameter name reported to JMX clients in place of the compiled Java parameter name.
   */
  String value();
}
