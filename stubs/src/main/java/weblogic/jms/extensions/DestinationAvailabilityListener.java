// Stand-in for the application server's JMS destination availability listener.
package weblogic.jms.extensions;

import java.util.List;

/**
 * Told when a watched JMS destination becomes available or unavailable.
 */
public interface DestinationAvailabilityListener
{
  void onDestinationsAvailable(String destJNDIName, List<DestinationDetail> physicalAvailableMembers);

  void onDestinationsUnavailable(String destJNDIName, List<DestinationDetail> physicalUnavailableMembers);

  void onFailure(String destJNDIName, Exception exception);
}
