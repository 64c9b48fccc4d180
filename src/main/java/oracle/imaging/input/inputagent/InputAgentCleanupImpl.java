package oracle.imaging.input.inputagent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.imaging.ImagingException;

/**
 * The input cleanup agent: once a day (first when it starts) it has the input agent clean up the
 * input directories (see InputAgentImpl.cleanupInputFiles).
 */
public class InputAgentCleanupImpl implements InputAgentCleanupLocal
{
  private ScheduledExecutorService timer;

  public synchronized void initialize() throws ImagingException
  {
    // A second call while the timer runs does nothing.
    if (timer != null)
      return;
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "InputAgentCleanup");
      // A daemon thread does not keep the JVM running.
      thread.setDaemon(true);
      return thread;
    });
    // The first run is one minute after start, then 24 * 60 = 1440 minutes after each run ends. A
    // runtime exception that escapes a run ends the schedule.
    timer.scheduleWithFixedDelay(() -> InputAgentImpl.getInstance().cleanupInputFiles(), 1, 24 * 60, TimeUnit.MINUTES);
  }

  public synchronized void shutdown()
  {
    if (timer != null)
    {
      // Interrupts a cleanup in progress; the field is cleared so that initialize can start the
      // timer again.
      timer.shutdownNow();
      timer = null;
    }
  }
}
