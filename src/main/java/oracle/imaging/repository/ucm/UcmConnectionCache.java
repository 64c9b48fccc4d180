package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.common.MachinePort;
import oracle.imaging.session.SessionContext;

/**
 * A connection cache to store the next ucm machine for the given connection
 */
public class UcmConnectionCache
{

  /**
   * Keyed by connection id; holds the secondary to hand out after the one last chosen, so round
   * robin survives across calls. Every access goes through synchronized static methods of this
   * class.
   */
  private static HashMap<Long, MachinePort> nextMachinePort = new HashMap<Long, MachinePort>();

  private UcmConnectionCache()
  {
    
  }

  /**
   * Clear the stored machines
   */
  public static synchronized void clearCache()
  {
    nextMachinePort.clear();
  }

  /**
   * Get the primary machine for this connection.
   * 
   * @param connectionDetails details for the connection
   * @return machine port for the ucm server to use
   */
  public static MachinePort getInitialMachinePort(Connection.Details connectionDetails)
  {
    if (connectionDetails.containsKey("repository.machine"))
    {
      String machine = connectionDetails.get("repository.machine");
      String port = connectionDetails.get("repository.port");
      if (machine != null)
      {
        // A configured primary always wins, even when the port is null; secondaries are consulted
        // only when no machine is set.
        return new MachinePort(machine, port, MachinePort.Type.PRIMARY);
      }
    }
    // An empty attempted list here means a connection with no secondaries would fail on get(0) in
    // getNextMachinePort.
    return getNextMachinePort(connectionDetails, new ArrayList<MachinePort>());
  }

  /**
   * Get the next machine port that should be used by this connection given the machine
   * ports already attempted.
   * 
   * @param connectionDetails
   * @param attemptedMachinePorts machine ports already tried
   * @return next machine port to try
   */
  public static synchronized MachinePort getNextMachinePort(Connection.Details connectionDetails,
      List<MachinePort> attemptedMachinePorts)
  {
    List<MachinePort> secondaryMachinePorts = MachinePort.parseMachines(
        MachinePort.Type.SECONDARY, connectionDetails
            .get("repository.secondaries"));
    
    int numberOfSecondaries = secondaryMachinePorts.size();

    // With no secondaries the caller must pass at least one attempted machine, or get(0) throws
    // IndexOutOfBoundsException.
    if (numberOfSecondaries == 0)
    {
      // Return the first attempted machine if there are no secondaries
      return attemptedMachinePorts.get(0);
    }

    long connectionId = connectionDetails.getConnectionId();

    // Start from the sticky machine saved in the session, unless it was already attempted
    MachinePort stickyMachinePort = getStickyMachinePort(connectionId, attemptedMachinePorts);

    MachinePort nextMachinePort = stickyMachinePort;
    // The session sticky machine takes priority; the round robin entry is used only when there is
    // no usable sticky.
    if (stickyMachinePort == null && UcmConnectionCache.nextMachinePort.containsKey(connectionId))
    {
      nextMachinePort = UcmConnectionCache.nextMachinePort.get(connectionId);
    }
    
    // A cached or sticky machine that is no longer in the configured secondaries is dropped, so a
    // config change cannot keep returning a removed host.
    if (! secondaryMachinePorts.contains(nextMachinePort))
    {
      // pick the next by setting the machine port to null
      nextMachinePort = null;
    }
    
    if (nextMachinePort == null)
    {
      // grab the first one
      nextMachinePort = secondaryMachinePorts.get(0);
    }
    
    // Update the next machine port only if there is more than one secondary 
    // otherwise it will always be the same
    if (numberOfSecondaries > 1)
    {
      // Advances the round robin pointer past the chosen machine. With secondaries A, B, C and A
      // chosen, the stored next becomes B.
      saveNextMachinePort(connectionId, secondaryMachinePorts, nextMachinePort);
      // Steps at most numberOfSecondaries times past machines already attempted; if all were
      // tried, the loop stops and an attempted machine is returned anyway.
      for (int i = 0; attemptedMachinePorts.contains(nextMachinePort) && i < numberOfSecondaries; i++)
      {
        nextMachinePort = UcmConnectionCache.nextMachinePort.get(connectionId);
        saveNextMachinePort(connectionId, secondaryMachinePorts, nextMachinePort);
      }
    }

    // Update the sticky machine port only if it needs to be updated
    if (stickyMachinePort != nextMachinePort)
    {
        saveStickyMachinePort(connectionId, nextMachinePort);
    }

    return nextMachinePort;
  }

  /**
   * Look up what machine in the session context we will use as the starting point 
   * for load balancing the next connection with the ucm host
   * 
   * @param connectionId
   * @param attemptedMachinePorts machine ports already tried. If one equals the sticky machine port from the session context, null is returned
   */
  private static MachinePort getStickyMachinePort(long connectionId,
      List<MachinePort> attemptedMachinePorts)
  {
    MachinePort stickyPort = SessionContext.getStickyUcmMachinePort(connectionId);
    if (attemptedMachinePorts.contains(stickyPort))
    {
      // return null if we've tried the sticky before.
      stickyPort = null;
    }
    return stickyPort;
  }

  /**
   * Save what machine in the session context we will use as the starting point
   * for load balancing the next connection with the ucm host
   * 
   * @param connectionId
   * @param machinePort most recently used machine port
   */
  private static void saveStickyMachinePort(long connectionId, MachinePort machinePort)
  {
    SessionContext.setStickyUcmMachinePort(connectionId, machinePort);
  }

  /**
   * Save the next machine for roundrobin load balancing of the ucm host 
   * 
   * @param connectionId
   * @param machinePorts available machine ports
   * @param machinePort used previously
   */
  private static void saveNextMachinePort(Long connectionId, List<MachinePort> machinePorts,
      MachinePort machinePort)
  {
    // Write the next machine port
    int nextIndex = machinePorts.indexOf(machinePort) + 1;
    // Wraps to the first entry. An unknown machine gives indexOf -1, so nextIndex is 0.
    if (nextIndex >= machinePorts.size())
    {
      nextIndex = 0;
    }
    nextMachinePort.put(connectionId, machinePorts.get(nextIndex));
  }
}
