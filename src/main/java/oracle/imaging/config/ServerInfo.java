package oracle.imaging.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.imaging.bpel.BpelApplSession;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.init.IpmSystemInit;
import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * ServerInfo is an abstract class that provides common methods and some
 * application server specific methods. The WebLogic implementation is
 * {@link WLSServerInfo}.
 * 
 * 
 */
public abstract class ServerInfo
{
  /** WebSphere. */
  public static final String WAS = "WAS";
  /** WebLogic. */
  public static final String WLS = "WLS";
  /** Configuration MBean name . */
  public static final String MBEAN_NAME = "oracle.imaging:type=config";
  /** Command MBean name . */
  public static final String CMD_MBEAN_NAME = "oracle.imaging:type=cmd";
  /** T2p command MBean name . */
  public static final String T2P_MBEAN_NAME = "oracle.imaging:type=ipmt2p";
  /** Enterprise Manager Integration MBean name. */
  public static final String EM_INTG_MBEAN_NAME =
      "EMDomain:name=IPM,type=EMIntegration,EMTargetType=oracle_ipm";

  /** Entity manager class */
  private IpmEnitytManagerInitializer emfManager;
  /** MBean state */
  private boolean mbeansRegistered = false;
  /** Print status of header and footer */
  private boolean headerPrinted = false;
  private boolean footerprinted = false;
  /** EMF status */
  private boolean emfOpen = false;
  /** Unique server instance */
  private static ServerInfo server;
  /** Whether the server is clustered */
  protected boolean isClustered;
  /** url for the server **/
  protected String httpUrl;
  /** url for the server **/
  protected String httpsUrl;
  /** configuration logger */
  protected static IpmLogger logger = IpmLogger.getServiceLogger();

  /** indicate Ipm initialized status */
  private boolean ipmInitialized;

  private MBeanServer mbeanSrvr = null;
  private static Boolean fusionAppsMode = null;
  private static Boolean multiTenant = null;

  /**
   * Sets the <code>ServerInfo</code> instance if it is not set yet.
   * 
   * The {@link WLSServerInfo} instance is always used.
   * 
   * @param appServer The application server type (not used).
   */
  public static void setServerInfo(String appServer)
  {
    // The argument is ignored and the WebLogic instance is always used. The first non-null
    // instance is kept for later calls.
    if (server == null)
      server = WLSServerInfo.getInstance();
  }

  /**
   * Gets the <code>ServerInfo</code> instance based on the application server.
   * 
   * If this instance was not initialized by calling setServerInfo and the
   * application server is <b>WebLogic</b>, the {@link WLSServerInfo}
   * instance is used.
   * 
   * @return The appropriate <code>ServerInfo</code> instance, or null if none.
   */
  public static ServerInfo getServerInfo()
  {
    // The instance is created lazily only when the platform reports WebLogic; otherwise this
    // returns null and later calls check again. There is no synchronization.
    if (server == null)
    {
      try
      {
        ServerPlatformSupport sps = ServerPlatformSupportFactory.getInstance();
        if (sps.isWebLogic())
          server = WLSServerInfo.getInstance();
      } catch (PortabilityLayerException e)
      {
        // ignore error
        ExceptionHandler.logAndIgnoreException(e);
      }
    }
    return server;
  }

  /** This will be the default auto init file that will be used. */
  public abstract File getAutoInitFile();

  /** This will retrieve and calculate the default security type and URLs. */
  public abstract void init();

  /**
   * Auto configures Oracle WebCenter Content: Imaging and updates the
   * document creation date to DATETIME. Errors are logged, not thrown.
   */
  public void autoConfigure()
  {
    IpmSystemInit ipmSys = new IpmSystemInit();
    try
    {
    	// Each step has its own try block, so a failed auto-configure still lets the creation date
    	// update run.
    	ipmSys.autoConfigure();
    } catch (Exception e)
    {
      logger.log(Level.SEVERE, "Error auto configuring Oracle WebCenter Content: Imaging", e);
    }
    try
    {
      // update doc creation date to DATETIME
      ipmSys.updateDocCreationDateToDATETIME();
    } catch (Exception e)
    {
      logger.log(Level.SEVERE, "IPM init : Error while updating 'Document Creation Date' to DATETIME", e);
    }
  }

  /** Closes the entity manager */
  public void closeEntityManager()
  {
    // The flag prevents closing twice; openEntityManager creates a new initializer after a close.
    if (emfOpen)
    {
      emfManager.closeEmf();
      emfOpen = false;
      logger.fine("Successfully closed Oracle WebCenter Content: Imaging EntityManager");
    }
  }

  /**
   * Initializes security; each implementation handles this in its own way.
   * 
   * @param setings A Map of security settings (Domain,Principal,Password)
   */
  public abstract void initializeSecurity(Map<String, String> setings);

  /**
   * Gets the http url.
   * 
   * @return The http url.
   */
  public String getHttpUrl()
  {
    initUrls();
    return httpUrl;
  }

  /**
   * Gets the https url.
   * 
   * @return The https url.
   */
  public String getHttpsUrl()
  {
    initUrls();
    return httpsUrl;
  }

  /**
   * This function retrieves the Oracle WebCenter Content: Imaging build version from the jar resource.
   */
  private String getIpmVersion()
  {
    try
    {
      ClassLoader cl = this.getClass().getClassLoader();
      // Every manifest visible to the loader is scanned, and the first one with a Built-From
      // attribute wins. The streams are not closed here.
      Enumeration<URL> urls = cl.getResources("/META-INF/MANIFEST.MF");
      while (urls.hasMoreElements())
      {
        URL entry = urls.nextElement();

        InputStream inputStream = entry.openStream();
        Manifest manifest = new Manifest(inputStream);

        Attributes attributes = manifest.getMainAttributes();
        String val = attributes.getValue("Built-From");
        if (val != null)
          return val;
      }
    } catch (IOException e)
    {
      ExceptionHandler.logAndIgnoreException(e);
    }
    // A null result shows up in the log header as "Version:  null".
    return null;
  }

  /*
   * Gets a MBeanServer for the MBean registration
   * 
   */
  public MBeanServer getMBeanServer()
  {
    try
    {
      PortableMBeanFactory pmbf = new PortableMBeanFactory();
      mbeanSrvr = pmbf.getMBeanServer();
    // Expected WLS not installed 
    } catch (Exception e) 
    {
      mbeanSrvr = null;
      // Log the exception in case we need to review it
      logger.log(Level.WARNING, "Input Agent cannot find WLS Runtime MBean server.", e);

    }
    
    if (mbeanSrvr == null)
    {
      // Falls back to the JVM platform server when the portable factory throws or returns null.
      mbeanSrvr = ManagementFactory.getPlatformMBeanServer();
      if (mbeanSrvr != null)
        logger.fine("Input Agent is using the JVM MBean for the filing status MBean registration");
    }
    return mbeanSrvr;
  }

  /**
   * Gets the https url if available and otherwise http.
   * 
   * @return The url.
   */
  public String getUrl()
  {
    initUrls();
    // https is preferred; when https is null or empty, http is returned, which may itself be null
    // if init found neither.
    return httpsUrl != null && !httpsUrl.isEmpty() ? httpsUrl : httpUrl;
  }

  /** If we haven't already retrieved the Urls for discovery then run init. */
  private void initUrls()
  {
    // init runs again on every call while both URLs are still null or empty, so a failed discovery
    // is retried each time.
    if ((httpUrl == null || httpUrl.isEmpty())
        && (httpsUrl == null || httpsUrl.isEmpty()))
      init();
  }

  /**
   * Finds if it is a clustered environment or not.
   * 
   * @return True if it's clustered; false otherwise.
   */
  public boolean isClustered()
  {
    initUrls();
    // isClustered is meaningful only after init has run, so URL discovery is triggered first.
    return isClustered;
  }

  /** Opens the entity manager */
  public void openEntityManager()
  {
    if (!emfOpen)
    {
      emfManager = new IpmEnitytManagerInitializer();
      logger.fine("Successfully opened Oracle WebCenter Content: Imaging EntityManager");
      emfOpen = true;
    }
  }

  /** Registers Oracle WebCenter Content: Imaging MBeans. */
  public void registerMBeans()
  {
    if (!mbeansRegistered)
    {
      try
      {
        Object mbean;
        PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
        MBeanServer platformMBeanServer = portableMBeanFactory.getMBeanServer();
        ObjectName mBeanName;
        
        mBeanName = new ObjectName(MBEAN_NAME);
        // Each MBean is checked before it is registered, so a name already registered by an
        // earlier deployment is skipped rather than failing the whole step.
        if(!platformMBeanServer.isRegistered(mBeanName)) {
          mbean =
              portableMBeanFactory.createMBean(
                  new IpmSystemConfig(), IpmSystemConfigMBean.class);
                  
          platformMBeanServer.registerMBean(mbean, mBeanName);
          logger.fine("Successfully registered Oracle WebCenter Content: Imaging Configuration MBean");
        }
        
            
        mBeanName = new ObjectName(CMD_MBEAN_NAME);
        if(!platformMBeanServer.isRegistered(mBeanName)) { 
          mbean =
              portableMBeanFactory.createMBean(
                  new IPMSystemCmd(), IPMSystemCmdMBean.class);
          platformMBeanServer.registerMBean(mbean, mBeanName);
          logger.fine("Successfully registered Oracle WebCenter Content: Imaging Command MBean");
        }
        
        mBeanName = new ObjectName(T2P_MBEAN_NAME);
        if(!platformMBeanServer.isRegistered(mBeanName)) {
          mbean =
              portableMBeanFactory.createMBean(
                  new IpmT2PCmd(), IpmT2PCmdMBean.class);
          platformMBeanServer.registerMBean(mbean, mBeanName);
          logger.fine("Successfully registered Oracle WebCenter Content: Imaging T2P Command MBean");
        }

        mBeanName = new ObjectName(EM_INTG_MBEAN_NAME);
        if(!platformMBeanServer.isRegistered(mBeanName)) {
          mbean =
              portableMBeanFactory.createMBean(
                  new IPMEmIntegration(), IPMEmIntegrationMBean.class);
          platformMBeanServer.registerMBean(mbean, mBeanName);
        }
      } catch (Exception e)
      {
        logger.log(Level.SEVERE, "Error registering mbeans", e);
        // When any registration fails the flag stays false, so the next call retries. Beans
        // registered before the failure stay registered, and the isRegistered checks skip them on
        // retry.
        throw new RuntimeException("Failed to register mbeans",e);
      }
      mbeansRegistered = true;
    }
  }

  /** Unregisters ipm mbeans */
  public void unregisterMBeans()
  {
    if (mbeansRegistered)
    {
      try
      {
        PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
        MBeanServer platformMBeanServer = portableMBeanFactory.getMBeanServer();
        ObjectName name = new ObjectName(MBEAN_NAME);
        // Unregistration stops at the first failure, leaving the remaining beans registered, yet
        // the flag is still cleared below.
        platformMBeanServer.unregisterMBean(name);
        logger.fine("Successfully unregistered config MBean");
        name = new ObjectName(CMD_MBEAN_NAME);
        platformMBeanServer.unregisterMBean(name);
        logger.fine("Successfully unregistered command MBean");
        name = new ObjectName(T2P_MBEAN_NAME);
        platformMBeanServer.unregisterMBean(name);
        logger.fine("Successfully unregistered command MBean");
        platformMBeanServer.unregisterMBean(new ObjectName(EM_INTG_MBEAN_NAME));
      } catch (Exception e)
      {
        logger.log(Level.SEVERE, "Error unregistering mbeans", e);
      }
      mbeansRegistered = false;
    }
  }

  /**
   * Writes Oracle WebCenter Content: Imaging log footer.
   */
  public void writeLogFooter()
  {
    if (!footerprinted)
    {
      StringBuffer msgBuilder = new StringBuffer();
      String newline = System.getProperty("line.separator");
      msgBuilder.append(newline);
      msgBuilder
          .append("********************************************************************************")
          .append(newline);
      msgBuilder
          .append("*                 Oracle WebCenter Content: Imaging has stopped                *")
          .append(newline);
      msgBuilder
          .append("********************************************************************************");
      logger.fine(msgBuilder.toString());
      // Header and footer flags toggle each other, so one header and one footer are written per
      // start and stop cycle.
      this.footerprinted = true;
      this.headerPrinted = false;
    }
  }

  /**
   * Writes Oracle WebCenter Content: Imaging log header.
   */
  public void writeLogHeader()
  {
    if (!headerPrinted)
    {
      String machineName = "";
      ArrayList<String> ipList = new ArrayList<String>();
      try
      {
        String ip;
        InetAddress localBox = InetAddress.getLocalHost();
        machineName = localBox.getHostName();
        // All addresses for the host name are listed. If any lookup fails, the machine name may
        // still be blank or partly set and startup goes on.
        InetAddress[] addrs = InetAddress.getAllByName(machineName);
        for (InetAddress addr : addrs)
        {
          ip = addr.getHostAddress();
          ipList.add(ip);
        }
      } catch (Exception e)
      {
        //OK.  We failed to get machine information.  Oracle WebCenter Content: Imaging can startup without
        //this.
        logger.fine("Unable to determine machine information:  " +e.getMessage());
        ExceptionHandler.logAndIgnoreException(e);
      }


      Runtime rTime = Runtime.getRuntime();

      StringBuffer msgBuilder = new StringBuffer();
      String newline = System.getProperty("line.separator");
      msgBuilder.append(newline);
      msgBuilder
          .append("********************************************************************************")
          .append(newline);
      msgBuilder
          .append("*                  Oracle WebCenter Content: Imaging is starting               *")
          .append(newline);
      msgBuilder
          .append("********************************************************************************")
          .append(newline);
      msgBuilder.append("Version:  " + getIpmVersion()).append(newline);
      msgBuilder.append("Machine Name:  " + machineName).append(newline);
      for (String ip : ipList)
      {
        msgBuilder.append("IP Address:  " + ip).append(newline);
      }
      msgBuilder.append("Number of Available Processors:  "
          + rTime.availableProcessors()).append(newline);
      msgBuilder.append("Total Memory:  " + rTime.totalMemory()).append(newline);
      msgBuilder.append("Free Memory:  " + rTime.freeMemory()).append(newline);
      msgBuilder.append("Max JVM Memory:  " + rTime.maxMemory()).append(newline);
      msgBuilder.append("OS Name:  " + System.getProperty("os.name")).append(
          newline);
      msgBuilder.append("OS Architecture:  " + System.getProperty("os.arch"))
          .append(newline);
      msgBuilder.append("OS Version:  " + System.getProperty("os.version"))
          .append(newline);
      msgBuilder.append("Java Version:  " + System.getProperty("java.version"))
          .append(newline);
      msgBuilder.append("Java Vendor:  " + System.getProperty("java.vendor"))
          .append(newline);
      msgBuilder.append("Java Home:  " + System.getProperty("java.home"))
          .append(newline);
      msgBuilder.append(
          "Java Specification Version:  "
              + System.getProperty("java.specification.version")).append(
          newline);
      msgBuilder.append(
          "Java Specification Vendor:  "
              + System.getProperty("java.specification.vendor")).append(newline);
      msgBuilder.append(
          "Java Specification Name:  "
              + System.getProperty("java.specification.name")).append(newline);
      msgBuilder
          .append(
              "Java VM Specification Version:  "
                  + System.getProperty("java.vm.specification.version"))
          .append(newline);
      msgBuilder
          .append(
              "Java VM Specification Vendor:  "
                  + System.getProperty("java.vm.specification.vendor"))
          .append(newline);
      msgBuilder.append(
          "Java VM Specification Name:  "
              + System.getProperty("java.vm.specification.name")).append(
          newline);
      msgBuilder.append("Java VM Version:  " + System.getProperty("java.vm.version"))
          .append(newline);
      msgBuilder.append("Java VM Vendor:  " + System.getProperty("java.vm.vendor"))
          .append(newline);
      msgBuilder.append("Java VM Name:  " + System.getProperty("java.vm.name"))
          .append(newline);
      msgBuilder.append(
          "Java Class Version:  " + System.getProperty("java.class.version"))
          .append(newline);
      msgBuilder.append("Java Class Path:  " + System.getProperty("java.class.path"))
          .append(newline);
      msgBuilder.append("Java Default locale:  "
          + Locale.getDefault().getDisplayName()).append(newline);
      msgBuilder
          .append("********************************************************************************")
          .append(newline);
      logger.fine(msgBuilder.toString());
      this.headerPrinted = true;
      this.footerprinted = false;
    }
  }

  /**
   * Determines if deployment is in Fusion Applications mode.
   * 
   * @return Boolean - True if operating in Fusion mode.
   */
  public static synchronized boolean isFusionAppsMode()
  {
    // The result is cached for the life of the JVM, so changing the system properties later has no
    // effect. The method is synchronized so the cached value is set only once.
    if (fusionAppsMode != null)
    {
      return fusionAppsMode;
    }
    TimingLogPoint lp =
        logger.entering(ServerInfo.class, "isFusionAppsMode");
    String appModeA = null;
    String appModeB = null;
    try
    {
    	try
    	{
	      appModeA = System.getProperty("oracle.fusion.appsMode", "false");
	      appModeB = System.getProperty("oracle.fusion.appsmode", "false");
	      // Both spellings of the property are checked, and either one being "true"
	      // (case-insensitive) turns the mode on.
	      fusionAppsMode = Boolean.parseBoolean(appModeA) || Boolean.parseBoolean(appModeB);
	      logger.finest(lp, "Value of oracle.fusion.appsMode is " + fusionAppsMode);
    	}
	    catch (Exception e)
	    {
	      // Any failure while reading the properties, such as a SecurityException, is cached as
	      // false.
	      fusionAppsMode = false;
	      logger.logException(lp, e);
	    }
	    logger.finest(lp, "Fusion Apps Mode is " + fusionAppsMode);
	    return fusionAppsMode;
    }
    finally
    {
    	logger.exiting(lp);
    }
  }
  
  /**
   * Determines if deployment is in Multi-tenancy mode.
   * 
   * @return Boolean - True if operating in multi-tenant mode.
   */
  public static synchronized boolean isMultiTenant()
  {
    // Cached like fusionAppsMode: the property is read only once per JVM.
    if( multiTenant != null )
    {
      return multiTenant;
    }
    TimingLogPoint lp = logger.entering(BpelApplSession.class, "isMultiTenant");
    String mt = null;
    try
    {
    	try
    	{
	      mt = System.getProperty("oracle.multitenant.enabled", "false");
	      // Any value other than "true" (case-insensitive) gives false.
	      multiTenant = Boolean.parseBoolean( mt );
	      logger.finest(lp, "Value of oracle.multitenant.enabled is " + multiTenant);
    	}
	    catch (Exception e)
	    {
	      multiTenant = false;
	      logger.logException(lp, e);
	    }
	    logger.finest(lp, "Multi-Tenancy is " + multiTenant);
	    return multiTenant;      
    }
    finally
    {
    	logger.exiting(lp);
    }

  }
  
  public boolean isIpmInitialized()
  {
    return ipmInitialized;
  }

  public void setIpmInitialized(boolean ipmInitialized)
  {
    this.ipmInitialized = ipmInitialized;
  }
}
