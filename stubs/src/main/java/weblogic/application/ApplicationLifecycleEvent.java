// Stand-in for the application server's application lifecycle event.
package weblogic.application;

/**
 * Handed to each lifecycle callback of a deployed application.
 */
public class ApplicationLifecycleEvent
{
  private final ApplicationContext applicationContext;

  public ApplicationLifecycleEvent(ApplicationContext applicationContext)
  {
    this.applicationContext = applicationContext;
  }

  public ApplicationContext getApplicationContext()
  {
    return applicationContext;
  }
}
