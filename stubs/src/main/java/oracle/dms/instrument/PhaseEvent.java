// Stand-in for the metrics service's phase event sensor (counts the phases of a piece of work).
package oracle.dms.instrument;

/**
 * Counts phases: each start() is paired with a stop(token), which counts the phase completed.
 */
public class PhaseEvent extends Sensor
{
  private long completed;

  private PhaseEvent(Noun parent, String name, String description)
  {
    super(parent, name, description);
  }

  /**
   * Returns the phase event of that name on the noun, creating it if needed.
   */
  public static PhaseEvent create(Noun parent, String name, String description)
  {
    synchronized (Noun.class)
    {
      Sensor existing = parent.getSensor(name);
      if (existing instanceof PhaseEvent)
        return (PhaseEvent)existing;
      return new PhaseEvent(parent, name, description);
    }
  }

  /**
   * Starts a phase.
   *
   * @return the token to give to stop
   */
  public long start()
  {
    return System.nanoTime();
  }

  /**
   * Ends the phase started with the token.
   */
  public synchronized void stop(long token)
  {
    // The token is ignored: this stub counts phases but keeps no timings, unlike DMS.
    completed++;
  }

  public synchronized long getCompleted()
  {
    return completed;
  }

  public synchronized void reset()
  {
    completed = 0;
  }
}
