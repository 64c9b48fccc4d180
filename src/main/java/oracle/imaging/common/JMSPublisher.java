/*
 * Sends messages to the imaging JMS queues through a lazily created singleton. Callers get the
 * instance from getInstance and then call one of two methods. sendBpelInject queues a document id
 * with its application and batch ids. sendInputFiling queues a serialized input job with a
 * five-minute delivery delay. Each send looks up the connection factory and queue through JNDI,
 * opens a new connection, session and producer, sends one message and closes them again, so no JMS
 * resources are held between calls. Naming and JMS failures come back as ImagingException in the
 * session user's locale.
 */
package oracle.imaging.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.session.SessionContext;

public abstract class JMSPublisher
{
    protected Logger logger = Logger.getLogger("oracle.imaging.service");

    /**
     * Shared instance, created on the first getInstance call and then reused.
     */
    protected static JMSPublisher theJMSPublisher = null;

    public static final String MSG_PROP_DOCUMENTID = "documentId";
    public static final String MSG_PROP_APPID = "appId";
    public static final String MSG_PROP_BATCHID = "batchId";

    protected JMSPublisher()
    {
    }

    //---------------------------------
    //  static methods
    //---------------------------------
    public static synchronized JMSPublisher getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (null == theJMSPublisher) {
            theJMSPublisher = new JMSPublisherImpl();
        }
        return theJMSPublisher;
    }


    public abstract void sendBpelInject(String documentId, long appId, long batchId) throws ImagingException;

    public abstract void sendInputFiling(InputJob obj, int jmsPriority) throws ImagingException;

    /**
     * Concrete publisher that getInstance creates when no instance exists yet.
     */
    public static class JMSPublisherImpl
        extends JMSPublisher
    {

        public JMSPublisherImpl()
        {

            logger = Logger.getLogger("oracle.imaging.service");
        }

        public void sendBpelInject(String documentId, long appId, long batchId) throws ImagingException {

            ConnectionFactory jmsConnectionFactory = null;
            Queue jmsQueue = null;
            Connection jmsConnection = null;
            Session jmsSession = null;
            MessageProducer jmsProducer = null;

            try {

                // A new InitialContext is built on each call and uses the default JNDI
                // environment.
                Context jndiContext = new InitialContext();

                jmsConnectionFactory =
                        (javax.jms.ConnectionFactory)jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                jmsQueue = (javax.jms.Queue)jndiContext.lookup("jms/ipm/BpelInjectorQueue");

                jmsConnection = jmsConnectionFactory.createConnection();

                // The session is non-transacted with auto acknowledge, so each send takes effect
                // on its own without a commit.
                jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);

                jmsProducer = jmsSession.createProducer(jmsQueue);

                MapMessage message = jmsSession.createMapMessage();

                // The three ids travel as message properties, not as map entries, so the map body
                // stays empty and consumers must read them with the property getters.
                message.setStringProperty(MSG_PROP_DOCUMENTID, documentId);
                message.setLongProperty(MSG_PROP_APPID, appId);
                message.setLongProperty(MSG_PROP_BATCHID, batchId);

                jmsProducer.send(message);

                logger.log(Level.FINER,
                           "JMSPublisher sent message. documentid: " +
                           documentId);

            } catch (NamingException e) {
                throw new ImagingException(SessionContext.getUserLocale(),e);
            } catch (JMSException e) {
                throw new ImagingException(SessionContext.getUserLocale(),e);
            } finally {
                // Resources close in reverse order of creation. A JMSException on close is only
                // logged, so it does not replace the result or exception of the try block.
                try {
                    if (jmsProducer != null) {
                        jmsProducer.close();
                    }
                    if (jmsSession != null) {
                        jmsSession.close();
                    }
                    if (jmsConnection != null) {
                        jmsConnection.close();
                    }
                } catch (JMSException e) {
                    ExceptionHandler.logAndIgnoreException(e);
                }
            }
        }


        public void sendInputFiling(InputJob obj, int jmsPriority) throws ImagingException
        {


            ConnectionFactory jmsConnectionFactory = null;
            Queue jmsQueue = null;
            Connection jmsConnection = null;
            Session jmsSession = null;
            MessageProducer jmsProducer = null;

            try {
                Context jndiContext = new InitialContext();

                jmsConnectionFactory =
                        (javax.jms.ConnectionFactory)jndiContext.lookup("jms/ipm/IpmConnectionFactory");
                jmsQueue = (javax.jms.Queue)jndiContext.lookup("jms/ipm/InputFilingQueue");

                jmsConnection = jmsConnectionFactory.createConnection();

                jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);

                jmsProducer = jmsSession.createProducer(jmsQueue);
                // Delays delivery by 300000 ms, that is five minutes after the send;
                // setDeliveryDelay is a JMS 2.0 producer setting.
                jmsProducer.setDeliveryDelay(300000);
                ObjectMessage message = jmsSession.createObjectMessage(obj);

                // Keeps the producer's default time to live while setting persistent delivery and
                // the caller's priority, which JMS defines as 0 to 9.
                long ttl = jmsProducer.getTimeToLive();
                jmsProducer.send(message, DeliveryMode.PERSISTENT,  jmsPriority , ttl);

                // Unlike the FINER entry in sendBpelInject, this entry is logged at WARNING level.
                logger.log(Level.WARNING,
                           "JMSPublisher sent message. input src : " +
                           obj.getJobDataSource());

            } catch (NamingException e) {
                throw new ImagingException(SessionContext.getUserLocale(),e);
            } catch (JMSException e) {
                throw new ImagingException(SessionContext.getUserLocale(),e);
            } finally {
                try {
                    if (jmsProducer != null) {
                        jmsProducer.close();
                    }
                    if (jmsSession != null) {
                        jmsSession.close();
                    }
                    if (jmsConnection != null) {
                        jmsConnection.close();
                    }
                } catch (JMSException e) {
                    ExceptionHandler.logAndIgnoreException(e);
                }
            }
        }
    }

}
