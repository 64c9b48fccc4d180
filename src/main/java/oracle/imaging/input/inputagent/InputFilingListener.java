package oracle.imaging.input.inputagent;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import oracle.imaging.input.inputsources.InputJob;

/**
 * Listener of the input filing queue (jms/ipm/InputFilingQueue): each message holds an input job
 * queued by the input agent (new, or sent back for a retry), which the agent files.
 */
public class InputFilingListener implements MessageListener
{
  /**
   * Logging goes to the shared imaging service logger, not to one named after this class.
   */
  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  public void onMessage(Message message)
  {
    try
    {
      // A message of another kind, or one holding some other object, is logged and dropped, not
      // thrown.
      if (!(message instanceof ObjectMessage) || !(((ObjectMessage)message).getObject() instanceof InputJob))
      {
        logger.warning("The input filing queue received a message that holds no input job: " + message);
        return;
      }
      InputJob job = (InputJob)((ObjectMessage)message).getObject();
      logger.fine("Filing input job " + job.getJobDataSource());
      InputAgentImpl.getInstance().fileJob(job);
    }
    catch (JMSException e)
    {
      // A read failure is logged and not rethrown, because onMessage cannot throw a checked
      // exception.
      logger.log(Level.SEVERE, "An input filing message could not be read", e);
    }
  }
}
