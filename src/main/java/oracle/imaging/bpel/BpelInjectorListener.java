package oracle.imaging.bpel;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.common.JMSPublisher;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.session.SessionContext;

/**
 * Workflow agent: listener of the workflow injection queue (jms/ipm/BpelInjectorQueue). Each
 * message names a document by its properties (see JMSPublisher.sendBpelInject); the document is
 * injected into its application's workflow as the agent user. A failed injection is recorded as
 * a BPEL fault, replacing an earlier fault of the same document, for the fault commands to list,
 * resubmit or clear.
 */
public class BpelInjectorListener implements MessageListener
{
  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  /** Length of the BPEL_FAULT_DATA fault message column. */
  private static final int MAX_FAULT_MESSAGE = 1000;

  public void onMessage(Message message)
  {
    String documentId;
    long appId;
    long batchId;
    try
    {
      // All three properties are read before any work. A read failure logs the message and
      // processes it no further.
      documentId = message.getStringProperty(JMSPublisher.MSG_PROP_DOCUMENTID);
      appId = message.getLongProperty(JMSPublisher.MSG_PROP_APPID);
      batchId = message.getLongProperty(JMSPublisher.MSG_PROP_BATCHID);
    }
    catch (JMSException e)
    {
      logger.log(Level.SEVERE, "A workflow injection message could not be read", e);
      return;
    }
    if (documentId == null)
    {
      logger.warning("The workflow injection queue received a message that names no document: " + message);
      return;
    }

    ServicesFactory servicesFactory = null;
    try
    {
      // A ClassCastException here is caught below like any other failure and recorded as a fault.
      InProcessServicesFactory inProcess =
        (InProcessServicesFactory)ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
      servicesFactory = inProcess;
      // The agent session is bound to this thread for the services called below.
      SessionContext.getThreadLocal().set(inProcess.getSessionData());
      inProcess.getBpelDiscoveryService().injectDocument(documentId);
    }
    catch (Exception e)
    {
      // ImagingException, and the web service call's runtime exceptions (SOAP faults, I/O)
      logger.log(Level.WARNING, "Workflow injection of document " + documentId + " failed", e);
      logFault(documentId, appId, batchId, e);
    }
    finally
    {
      // Removed on every path so a later message on the same listener thread does not see this
      // session.
      SessionContext.getThreadLocal().remove();
      if (servicesFactory != null)
      {
        try
        {
          servicesFactory.logout();
        }
        catch (ImagingException e)
        {
          logger.log(Level.FINE, "Workflow agent logout failed", e);
        }
      }
    }
  }

  private static void logFault(String documentId, long appId, long batchId, Exception cause)
  {
    // Falls back to toString when the exception has no message. The text is cut to the column
    // length, so 1500 characters store the first 1000.
    String faultMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
    if (faultMessage.length() > MAX_FAULT_MESSAGE)
      faultMessage = faultMessage.substring(0, MAX_FAULT_MESSAGE);
    try
    {
      BpelFaultManager faultManager = new BpelFaultManager();
      // a document has at most one fault row (the document id is its key)
      List<BpelFaultData> earlier = faultManager.listFaults(null, null, null, null, documentId);
      // Earlier faults are cleared before logging, so each document keeps only its latest fault.
      for (BpelFaultData fault : earlier)
        faultManager.clearFault(fault);
      faultManager.logFault(documentId, appId, batchId, faultMessage);
    }
    catch (ImagingException e)
    {
      // A failure to record the fault is only logged. onMessage still returns normally.
      logger.log(Level.SEVERE, "The workflow fault of document " + documentId + " could not be recorded", e);
    }
  }
}
