// Stand-in for the application server: does the server's part in starting and stopping the program.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import host.contentserver.ContentServer;
import host.workflow.WorkflowServer;

import oracle.imaging.bpel.BpelInjectorListener;
import oracle.imaging.config.ImagingLifeCycleListener;
import oracle.imaging.config.ImagingViewerCacheLifeCycleListener;
import oracle.imaging.input.inputagent.InputAgentCleanupImpl;
import oracle.imaging.input.inputagent.InputAgentImpl;
import oracle.imaging.input.inputagent.InputFilingListener;
import oracle.imaging.renderagent.RenderAgentBean;
import oracle.imaging.urlticket.ticketagent.TicketAgentImpl;
import oracle.imaging.viewer.cache.CacheManagerTimerBean;
import oracle.imaging.viewer.cache.manager.ViewerCacheBean;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.JournalType;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Reads host.properties (each key overridable by -D), starts the database (H2 TCP server on
 * loopback, database "ipm", user and password "ipm"), the JMS broker (Artemis, in-VM) and, when
 * bpel.port is set, the workflow server (host.workflow.WorkflowServer), when ucm.port is set, the
 * content server (host.contentserver.ContentServer, data in ucm/ of the data folder), binds
 * in JNDI what the program looks up, registers the runtime MBeans the program reads for its
 * URLs, and runs the lifecycle listeners of the deployed applications; stop() undoes it all.
 */
public class ApplicationServer
{
  private static final Logger logger = Logger.getLogger(ApplicationServer.class.getName());
  private static final String SERVER_NAME = "imaging";
  private static final String DB_NAME = "ipm";
  private static final String DB_USER = "ipm";
  private static final String DB_PASSWORD = "ipm";
  private static final String BROKER_URL = "vm://0";

  private final Properties settings;
  private final Map<String, Object> bindings = new HashMap<String, Object>();
  private final List<ObjectName> runtimeMBeans = new ArrayList<ObjectName>();
  private final List<ApplicationLifecycleListener> started = new ArrayList<ApplicationLifecycleListener>();
  private ApplicationLifecycleEvent event;
  private Server database;
  private EmbeddedActiveMQ broker;
  private Connection listeners;
  private ScheduledExecutorService timers;
  private InputAgentCleanupImpl inputCleanup;
  private TicketAgentImpl ticketAgent;
  private WorkflowServer workflowServer;
  private ContentServer contentServer;

  private ApplicationServer(Properties settings)
  {
    this.settings = settings;
  }

  public static void main(String[] args) throws Exception
  {
    ApplicationServer server = start(new Properties());
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "host-shutdown"));
    Thread.currentThread().join();
  }

  /**
   * Starts the host with the given settings over host.properties and -D values; a port of 0 is
   * replaced by a free port (see getSetting).
   */
  public static ApplicationServer start(Properties overrides) throws Exception
  {
    Properties settings = new Properties();
    try (InputStream in = ApplicationServer.class.getResourceAsStream("/host.properties"))
    {
      settings.load(in);
    }
    // The code reads $DOMAIN_HOME (ipm/config/autoinit.cfg, ...): when it is set, it is the data folder.
    if (System.getenv("DOMAIN_HOME") != null)
      settings.setProperty("data.dir", System.getenv("DOMAIN_HOME"));
    for (String key : settings.stringPropertyNames())
      if (System.getProperty(key) != null)
        settings.setProperty(key, System.getProperty(key));
    settings.putAll(overrides);
    ApplicationServer server = new ApplicationServer(settings);
    try
    {
      server.run();
    }
    catch (Exception e)
    {
      server.stop();
      throw e;
    }
    return server;
  }

  /** A setting as the host uses it (absolute folders, resolved ports). */
  public String getSetting(String key)
  {
    return settings.getProperty(key);
  }

  private void run() throws Exception
  {
    File dataDir = new File(settings.getProperty("data.dir")).getAbsoluteFile();
    dataDir.mkdirs();
    String users = settings.getProperty("users.file", "").trim();
    File usersFile = users.isEmpty() ? new File(dataDir, "users.properties") : new File(users).getAbsoluteFile();
    settings.setProperty("data.dir", dataDir.getPath());
    settings.setProperty("users.file", usersFile.getPath());
    System.setProperty("ipm.data.dir", dataDir.getPath());
    System.setProperty("ipm.users.file", usersFile.getPath());
    System.setProperty("ipm.policystore.provider", settings.getProperty("ipm.policystore.provider"));
    System.setProperty("jps.policystore.applicationid", settings.getProperty("jps.policystore.applicationid"));
    int dbPort = port("db.port");
    int httpPort = port("http.port");
    int ucmPort = port("ucm.port");
    int bpelPort = port("bpel.port");

    if (System.getProperty("h2.bindAddress") == null)
      System.setProperty("h2.bindAddress", "127.0.0.1");
    database = Server.createTcpServer("-tcpPort", String.valueOf(dbPort), "-baseDir",
        new File(dataDir, "db").getPath(), "-ifNotExists").start();
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/" + DB_NAME + ";MODE=Oracle");
    dataSource.setUser(DB_USER);
    dataSource.setPassword(DB_PASSWORD);

    File jms = new File(dataDir, "jms");
    broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
        .setPersistenceEnabled(true).setJournalType(JournalType.NIO).setSecurityEnabled(false)
        .setJMXManagementEnabled(false)
        .setJournalDirectory(new File(jms, "journal").getPath())
        .setBindingsDirectory(new File(jms, "bindings").getPath())
        .setLargeMessagesDirectory(new File(jms, "largemessages").getPath())
        .setPagingDirectory(new File(jms, "paging").getPath())
        .addAcceptorConfiguration("in-vm", BROKER_URL)).start();

    if (bpelPort > 0)
      workflowServer = new WorkflowServer(bpelPort, new File(dataDir, "workflow"), settings.getProperty("bpel.csf.key"));
    if (ucmPort > 0)
    {
      contentServer = new ContentServer(ucmPort, new File(dataDir, "ucm"), usersFile);
      contentServer.start();
    }

    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    bindings.put("jdbc/IPMDS", dataSource);
    bindings.put("jms/ipm/IpmConnectionFactory", new ActiveMQConnectionFactory(BROKER_URL));
    bindings.put("jms/ipm/InputFilingQueue", ActiveMQJMSClient.createQueue("InputFilingQueue"));
    bindings.put("jms/ipm/BpelInjectorQueue", ActiveMQJMSClient.createQueue("BpelInjectorQueue"));
    bindings.put("jms/ipm/CacheCoordinationTopic", ActiveMQJMSClient.createTopic("CacheCoordinationTopic"));
    bindings.put("jms/viewer/ViewerJmsConnectionFactory", new ActiveMQConnectionFactory(BROKER_URL));
    bindings.put("jms/viewer/FillViewerCacheQueue", ActiveMQJMSClient.createQueue("FillViewerCacheQueue"));
    bindings.put("java:comp/jmx/runtime", mbeanServer);
    Context naming = new InitialContext();
    for (Map.Entry<String, Object> binding : bindings.entrySet())
      naming.rebind(binding.getKey(), binding.getValue());

    String url = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + httpPort;
    ObjectName config = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=Server");
    ObjectName ssl = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=SSL,Server=" + SERVER_NAME);
    ObjectName web = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=WebServer,Server=" + SERVER_NAME);
    ObjectName runtime = new ObjectName("com.bea:Name=" + SERVER_NAME + ",Type=ServerRuntime,Location=" + SERVER_NAME);
    register(mbeanServer, new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"),
        null, "ServerName", SERVER_NAME, "ServerConfiguration", config, "ServerRuntime", runtime);
    register(mbeanServer, config, null, "Cluster", null, "SSL", ssl, "WebServer", web);
    register(mbeanServer, ssl, null, "Enabled", Boolean.FALSE);
    register(mbeanServer, web, null, "FrontendHost", null, "FrontendHTTPPort", 0, "FrontendHTTPSPort", 0);
    register(mbeanServer, runtime, protocol -> "http".equals(protocol) ? url : null);

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("jps.policystore.applicationid", settings.getProperty("jps.policystore.applicationid"));
    parameters.put("ipm.policystore.provider", settings.getProperty("ipm.policystore.provider"));
    event = new ApplicationLifecycleEvent(new ApplicationContext(parameters));
    for (ApplicationLifecycleListener listener : new ApplicationLifecycleListener[] {
        new ImagingLifeCycleListener(), new ImagingViewerCacheLifeCycleListener() })
    {
      listener.preStart(event);
      started.add(0, listener);
      logger.info(listener.getClass().getSimpleName() + ": preStart completed");
      listener.postStart(event);
      logger.info(listener.getClass().getSimpleName() + ": postStart completed");
    }
    startAgents();
    logger.info("Started: data " + dataDir + ", database port " + dbPort + ", URL " + url);
  }

  /**
   * What the container starts beside the applications: the agents and the viewer cache beans
   * (bound under the names the code looks them up by), their timers, and the message listeners of
   * the filing, workflow and viewer cache queues.
   */
  private void startAgents() throws Exception
  {
    System.setProperty("ipm.liveRun", "true");
    RenderAgentBean renderAgent = new RenderAgentBean();
    renderAgent.init();
    ticketAgent = new TicketAgentImpl();
    Map<String, Object> agents = new HashMap<String, Object>();
    agents.put("ejb.InputAgent#oracle.imaging.input.inputagent.InputAgent", InputAgentImpl.getInstance());
    agents.put("ejb.TicketAgent#oracle.imaging.urlticket.ticketagent.TicketAgent", ticketAgent);
    agents.put("bean-RenderAgent#oracle.imaging.render.RenderAgentRemote", renderAgent);
    ViewerCacheBean viewerCache = new ViewerCacheBean();
    CacheManagerTimerBean viewerCacheTimer = new CacheManagerTimerBean();
    agents.put("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache", viewerCache);
    agents.put("ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer", viewerCacheTimer);
    Context naming = new InitialContext();
    for (Map.Entry<String, Object> agent : agents.entrySet())
      naming.rebind(agent.getKey(), agent.getValue());
    bindings.putAll(agents);

    InputAgentImpl.getInstance().initialize();
    inputCleanup = new InputAgentCleanupImpl();
    inputCleanup.initialize();
    ticketAgent.initialize();
    timers = Executors.newSingleThreadScheduledExecutor();
    timers.scheduleWithFixedDelay(() -> {
      try
      {
        ticketAgent.purgeExpiredTickets();
      }
      catch (Exception e)
      {
        logger.warning("Ticket purge: " + e);
      }
    }, 1, 60, TimeUnit.MINUTES);

    listeners = ((ConnectionFactory)bindings.get("jms/ipm/IpmConnectionFactory")).createConnection();
    listen("jms/ipm/InputFilingQueue", new InputFilingListener());
    listen("jms/ipm/BpelInjectorQueue", new BpelInjectorListener());
    listen("jms/viewer/FillViewerCacheQueue", viewerCache);
    timers.scheduleWithFixedDelay(viewerCacheTimer::purgeExpiredEntries, 1, 60, TimeUnit.MINUTES);
    listeners.start();
  }

  private void listen(String queue, MessageListener listener) throws Exception
  {
    Session session = listeners.createSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createConsumer((Queue)bindings.get(queue)).setMessageListener(listener);
  }

  /**
   * Stops the agents and the applications (last started first), then the broker and the
   * database.
   */
  public synchronized void stop()
  {
    try
    {
      if (listeners != null)
        listeners.close();
    }
    catch (Exception e)
    {
      logger.warning("Closing the message listeners: " + e);
    }
    listeners = null;
    if (timers != null)
      timers.shutdownNow();
    timers = null;
    if (ticketAgent != null)
      ticketAgent.shutdown();
    if (inputCleanup != null)
      inputCleanup.shutdown();
    InputAgentImpl.getInstance().shutdown();
    for (ApplicationLifecycleListener listener : started)
    {
      try
      {
        listener.preStop(event);
        listener.postStop(event);
        logger.info(listener.getClass().getSimpleName() + ": preStop and postStop completed");
      }
      catch (RuntimeException e)
      {
        logger.log(java.util.logging.Level.SEVERE, "Stopping " + listener.getClass().getName(), e);
      }
    }
    started.clear();
    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    for (ObjectName name : runtimeMBeans)
    {
      try
      {
        mbeanServer.unregisterMBean(name);
      }
      catch (Exception e)
      {
        logger.warning("Unregistering " + name + ": " + e);
      }
    }
    runtimeMBeans.clear();
    try
    {
      Context naming = new InitialContext();
      for (String name : bindings.keySet())
        naming.unbind(name);
    }
    catch (NamingException e)
    {
      logger.warning("Unbinding: " + e);
    }
    bindings.clear();
    if (broker != null)
    {
      try
      {
        broker.stop();
      }
      catch (Exception e)
      {
        logger.warning("Stopping the JMS broker: " + e);
      }
      broker = null;
    }
    if (workflowServer != null)
      workflowServer.stop();
    workflowServer = null;
    if (contentServer != null)
      contentServer.stop();
    contentServer = null;
    if (database != null)
    {
      database.stop();
      database = null;
    }
  }

  /** The port of the setting: -1 if empty, a free loopback port if 0 (stored back). */
  private int port(String key) throws IOException
  {
    String value = settings.getProperty(key, "").trim();
    if (value.isEmpty())
      return -1;
    int port = Integer.parseInt(value);
    if (port == 0)
    {
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
        port = socket.getLocalPort();
      }
    }
    settings.setProperty(key, String.valueOf(port));
    return port;
  }

  /**
   * Registers a read-only runtime MBean with the given attributes (name, value pairs) and, if
   * getURL is given, the operation getURL(protocol).
   */
  private void register(MBeanServer mbeanServer, ObjectName name, Function<String, String> getURL,
                        Object... attributes) throws Exception
  {
    Map<String, Object> values = new HashMap<String, Object>();
    List<MBeanAttributeInfo> infos = new ArrayList<MBeanAttributeInfo>();
    for (int i = 0; i < attributes.length; i += 2)
    {
      Object value = attributes[i + 1];
      values.put((String)attributes[i], value);
      infos.add(new MBeanAttributeInfo((String)attributes[i],
          value == null ? ObjectName.class.getName() : value.getClass().getName(), null, true, false, false));
    }
    MBeanOperationInfo[] operations = getURL == null ? new MBeanOperationInfo[0] : new MBeanOperationInfo[] {
        new MBeanOperationInfo("getURL", null, new MBeanParameterInfo[] {
            new MBeanParameterInfo("protocol", String.class.getName(), null) },
            String.class.getName(), MBeanOperationInfo.INFO) };
    MBeanInfo info = new MBeanInfo(DynamicMBean.class.getName(), null,
        infos.toArray(new MBeanAttributeInfo[infos.size()]), null, operations, null);
    DynamicMBean bean = new DynamicMBean()
    {
      public Object getAttribute(String attribute) throws AttributeNotFoundException
      {
        if (!values.containsKey(attribute))
          throw new AttributeNotFoundException(attribute);
        return values.get(attribute);
      }

      public void setAttribute(Attribute attribute) throws AttributeNotFoundException
      {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
      }

      public AttributeList getAttributes(String[] names)
      {
        AttributeList list = new AttributeList();
        for (String attribute : names)
          if (values.containsKey(attribute))
            list.add(new Attribute(attribute, values.get(attribute)));
        return list;
      }

      public AttributeList setAttributes(AttributeList list)
      {
        return new AttributeList();
      }

      public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException
      {
        if (getURL == null || !"getURL".equals(action) || params == null || params.length != 1)
          throw new ReflectionException(new NoSuchMethodException(action));
        return getURL.apply((String)params[0]);
      }

      public MBeanInfo getMBeanInfo()
      {
        return info;
      }
    };
    if (mbeanServer.isRegistered(name))
      mbeanServer.unregisterMBean(name);
    mbeanServer.registerMBean(bean, name);
    runtimeMBeans.add(name);
  }
}
