/*
 * Empty interface with no members; it serves only as a shared service type.
 */
package oracle.imaging.common;

public interface ImagingService
{
}
