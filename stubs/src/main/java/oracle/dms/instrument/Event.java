// Stand-in for the metrics service's event sensor (counts occurrences).
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts how often something occurred.
 */
public class Event extends Sensor
{
  private final AtomicLong count = new AtomicLong();

  private Event(Noun parent, String name, String description)
  {
    super(parent, name, description);
  }

  /**
   * Returns the event of that name on the noun, creating it if needed.
   */
  public static Event create(Noun parent, String name, String description)
  {
    synchronized (Noun.class)
    {
      Sensor existing = parent.getSensor(name);
      if (existing instanceof Event)
        return (Event)existing;
      return new Event(parent, name, description);
    }
  }

  public void occurred()
  {
    count.incrementAndGet();
  }

  public long getCount()
  {
    return count.get();
  }

  public void reset()
  {
    count.set(0);
  }
}
