// Stand-in for the server-platform portability layer's exception.
package oracle.jrf;

/**
 * Raised when the server platform cannot be determined.
 */
public class PortabilityLayerException extends Exception
{
}
