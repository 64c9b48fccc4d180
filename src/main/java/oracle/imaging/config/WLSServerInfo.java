/*
 * Supplies WebLogic-specific server information: it finds the server's HTTP and HTTPS base URLs
 * through the runtime MBean server, and it installs a security profile chosen from application
 * context parameters. init reads the server configuration. It prefers the cluster's front-end
 * settings, then the web server's, and asks the server runtime for its own URLs only when neither
 * gave a front-end URL. Results go into the inherited fields httpUrl, httpsUrl and isClustered.
 * Instances come only from getInstance, because the constructor is private.
 */
package oracle.imaging.config;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.imaging.ImagingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.security.IpmSecurityManager;

/**
 * Server info for WebLogic environment
 */
public class WLSServerInfo extends ServerInfo
{
  public static final String JPS_POLICYSTORE_APPLICATIONID = "jps.policystore.applicationid";
  public static final String IPM_POLICYSTORE_PROVIDER = "ipm.policystore.provider";
  
  public static final String IPM_PROVIDER = "IPM";
  public static final String OPSS_PROVIDER = "OPSS";
  public static final String OPSS_XML_PROVIDER = "XML";
  
  protected static WLSServerInfo getInstance()
  {
    return new WLSServerInfo();
  }
  
  private WLSServerInfo()
  {
  }
  
  /**
   * Builds the path from the DOMAIN_HOME environment variable. For example, DOMAIN_HOME=/d gives
   * /d/ipm/config/autoinit.cfg where the separator is "/". The file is not checked for existence.
   */
  public File getAutoInitFile()
  {
    String fileSep = System.getProperty("file.separator");
    String domainHome = System.getenv("DOMAIN_HOME");
    String autoInitFilePath = domainHome + fileSep + "ipm" + fileSep + "config" + fileSep +
      "autoinit.cfg";
    return new File(autoInitFilePath);
  }

  public void init()
  {
    // Any exception in the lookups is logged and swallowed. Fields set before the failure keep
    // their values, and later ones stay unset.
    try
    {
      // Get the url(s)
      MBeanServer mserv = getMBeanServer();
      ObjectName serviceMBean =
        new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
      ObjectName serverConfig = (ObjectName)mserv.getAttribute(serviceMBean, "ServerConfiguration");
      ObjectName configMBean = (ObjectName)mserv.getAttribute(serverConfig, "Cluster");
      ObjectName sslMBean = (ObjectName)mserv.getAttribute(serverConfig, "SSL");
      // Clustering is decided only by whether a cluster is configured. It is recorded before
      // configMBean is reused for the web server fallback below.
      isClustered = (configMBean != null);
      Boolean sslEnabled = (Boolean)mserv.getAttribute(sslMBean, "Enabled");
      // A server with no cluster takes its front-end settings from its WebServer configuration
      // instead.
      if (null == configMBean)
      {
        configMBean = (ObjectName)mserv.getAttribute(serverConfig, "WebServer");
      }
      if (null != configMBean)
      {
        String feHost = (String)mserv.getAttribute(configMBean, "FrontendHost");
        Integer feHttpPort = (Integer)mserv.getAttribute(configMBean, "FrontendHTTPPort");
        Integer feHttpsPort = (Integer)mserv.getAttribute(configMBean, "FrontendHTTPSPort");
        if (null != feHost)
        {
          if (feHttpPort > 0)
          {
            httpUrl = "http://" + feHost + ":" + feHttpPort.toString();
          }
          else
          {
            httpUrl = "http://" + feHost;
          }
          // An HTTPS URL is built only when SSL is enabled on this server.
          if (sslEnabled)
          {
            if (feHttpsPort > 0)
            {
              httpsUrl = "https://" + feHost + ":" + feHttpsPort.toString();
            }
            else
            {
              httpsUrl = "https://" + feHost;
            }
          }
        }
      }
      if (httpUrl == null && httpsUrl == null)
      {
        // No front-end address configured; ask the server runtime for its URLs
        ObjectName serverRuntime = (ObjectName)mserv.getAttribute(serviceMBean, "ServerRuntime");
        // getURL takes the protocol name as its single String argument, so the signature array
        // names java.lang.String.
        String[] values = {"http"};
        String[] types = {"java.lang.String"};
        httpUrl = (String)mserv.invoke(serverRuntime, "getURL", values, types);
        if (sslEnabled)
        {
          values = new String[]{"https"};
          httpsUrl = (String)mserv.invoke(serverRuntime, "getURL", values, types);
        }
      }
      
    }
    catch (Exception e)
    {
      // Ignore; the exception is only logged.
      ExceptionHandler.logAndIgnoreException(e);
    }
  }
  
  /**
   * Provider names match without regard to case. An OPSS failure is only logged, while IPM and XML
   * failures are rethrown unchecked. An absent or unknown provider value installs no profile here.
   */
  public void initializeSecurity(Map<String, String> appContextParameters)
  {
    String appId = appContextParameters.get(JPS_POLICYSTORE_APPLICATIONID);
    String provider = appContextParameters.get(IPM_POLICYSTORE_PROVIDER);
    // The guard skips building the log strings when FINE logging is off.
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine(JPS_POLICYSTORE_APPLICATIONID + "=" +  appId);
      logger.fine(IPM_POLICYSTORE_PROVIDER + "=" +  provider);
    }

    if (OPSS_PROVIDER.equalsIgnoreCase(provider))
    {
      try
      {
        IpmSecurityManager.initializeSecurityProfile("oracle.imaging.security.opss.OpssSecurityProfile");
      }
      catch (ImagingException e)
      {
        ExceptionHandler.logAndIgnoreException(e);
      }
    } 
    else if (IPM_PROVIDER.equalsIgnoreCase(provider))
    {
      try
      {
        IpmSecurityManager.initializeSecurityProfile("oracle.imaging.security.internal.InternalSecurityProfile");
      }
      catch (ImagingException e)
      {
        throw new RuntimeException(e);
      }
    }
    else if (OPSS_XML_PROVIDER.equalsIgnoreCase(provider))
    {
      try
      {
        IpmSecurityManager.initializeSecurityProfile("oracle.imaging.security.opss.OpssXMLSecurityProfile");
      }
      catch (ImagingException e)
      {
        throw new RuntimeException(e);
      }
    }
    else 
    {
      logger.fine("First available security provider will be used.");
    }
  }
}
