/*
 * Abstract base with no members that marks its subclasses as ImagingService implementations.
 */
package oracle.imaging.common;

public abstract class ImagingServiceBean implements ImagingService
{
}
