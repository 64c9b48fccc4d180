// Stand-in for the metrics service's phase event sensor (times a phase of work).
package oracle.dms.instrument;

/**
 * Times phases: each start() is paired with a stop(token); completed phases, active phases and
 * total, minimum and maximum times (milliseconds) are kept.
 */
public class PhaseEvent extends Sensor
{
  private long completed;
  private long active;
  private long totalTime;
  private long minTime;
  private long maxTime;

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
  public synchronized long start()
  {
    active++;
    return System.nanoTime();
  }

  /**
   * Ends the phase started with the token.
   */
  public synchronized void stop(long token)
  {
    long time = (System.nanoTime() - token) / 1000000L;
    if (active > 0)
      active--;
    if (completed == 0 || time < minTime)
      minTime = time;
    if (time > maxTime)
      maxTime = time;
    completed++;
    totalTime += time;
  }

  public synchronized long getCompleted()
  {
    return completed;
  }

  public synchronized long getActive()
  {
    return active;
  }

  public synchronized long getTotalTime()
  {
    return totalTime;
  }

  public synchronized long getMinTime()
  {
    return minTime;
  }

  public synchronized long getMaxTime()
  {
    return maxTime;
  }

  public synchronized void reset()
  {
    completed = 0;
    active = 0;
    totalTime = 0;
    minTime = 0;
    maxTime = 0;
  }
}
