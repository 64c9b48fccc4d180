// Stand-in for the application server's JMS destination availability helper.
package weblogic.jms.extensions;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Watches JNDI for a destination and tells the listener once it is bound.
 */
public class JMSDestinationAvailabilityHelper
{
  private static final JMSDestinationAvailabilityHelper INSTANCE = new JMSDestinationAvailabilityHelper();
  private static final long POLL_MILLIS = 1000;

  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "JMSDestinationAvailabilityHelper");
    thread.setDaemon(true);
    return thread;
  });

  public static JMSDestinationAvailabilityHelper getInstance()
  {
    return INSTANCE;
  }

  /**
   * Looks the destination up with the given JNDI environment, now and then every second until
   * it is found; then calls onDestinationsAvailable once. A lookup error other than "not bound"
   * is reported through onFailure and ends the watch.
   */
  public void register(Hashtable<?, ?> env, String destJNDIName, DestinationAvailabilityListener listener)
  {
    AtomicReference<ScheduledFuture<?>> watch = new AtomicReference<ScheduledFuture<?>>();
    Runnable check = () -> {
      Object destination;
      try
      {
        destination = new InitialContext(env).lookup(destJNDIName);
      }
      catch (NameNotFoundException e)
      {
        return;
      }
      catch (NamingException e)
      {
        cancel(watch);
        listener.onFailure(destJNDIName, e);
        return;
      }
      cancel(watch);
      listener.onDestinationsAvailable(destJNDIName,
          Collections.singletonList(new DestinationDetail(destJNDIName, destination)));
    };
    synchronized (watch)
    {
      watch.set(scheduler.scheduleWithFixedDelay(check, 0, POLL_MILLIS, TimeUnit.MILLISECONDS));
    }
  }

  private static void cancel(AtomicReference<ScheduledFuture<?>> watch)
  {
    synchronized (watch)
    {
      watch.get().cancel(false);
    }
  }
}
