// Stand-in for the metrics service's per-thread execution context.
package oracle.dms.context;

/**
 * The execution context of the current thread: one piece of work.
 */
public class ExecutionContext
{
  private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

  /** The thread's context, activated on first use. */
  public static ExecutionContext get()
  {
    ExecutionContext context = CURRENT.get();
    if (context == null)
    {
      context = new ExecutionContext();
      CURRENT.set(context);
    }
    return context;
  }

  /** Detaches the context from the current thread. */
  public static void deactivateContext()
  {
    CURRENT.remove();
  }
}
