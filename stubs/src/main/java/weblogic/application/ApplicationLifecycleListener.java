// Stand-in for the application server's application lifecycle listener API.
package weblogic.application;

/**
 * Called by the server around the start and stop of a deployed application; each step does
 * nothing unless overridden.
 */
public abstract class ApplicationLifecycleListener
{
  public void preStart(ApplicationLifecycleEvent event)
  {
  }

  public void postStart(ApplicationLifecycleEvent event)
  {
  }

  public void preStop(ApplicationLifecycleEvent event)
  {
  }

  public void postStop(ApplicationLifecycleEvent event)
  {
  }
}
