// Stand-in for the JMX framework's visibility levels.
package oracle.as.jmx.framework.annotations;

/**
 * Levels of the visibility annotation.
 */
public enum VisibilityLevel
{
  Advanced
}
