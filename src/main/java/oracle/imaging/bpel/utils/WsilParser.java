package oracle.imaging.bpel.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.ImagingException;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.session.SessionContext;
import oracle.j2ee.ws.saaj.util.mtom.BASE64Encoder;
import oracle.j2ee.ws.wsil.Abstract;
import oracle.j2ee.ws.wsil.Description;
import oracle.j2ee.ws.wsil.Inspection;
import oracle.j2ee.ws.wsil.Link;
import oracle.j2ee.ws.wsil.Name;
import oracle.j2ee.ws.wsil.Service;
import oracle.j2ee.ws.wsil.WSILException;
import oracle.j2ee.ws.wsil.WSILReader;

public class WsilParser {
    /**
     * The group captures the two path segments right after "/services/", e.g.
     * ".../services/default/HandleRequestService/ProcessRequestService?wsdl" gives
     * "default/HandleRequestService"; the greedy leading ".*" binds to the last "/services/" in
     * the URL.
     */
    static final Pattern compositeDNpattern = Pattern.compile(".*/services/([^/]*/[^/]*).*");
    private String wsilUrl;
    private String username;
    private String password;
    private IpmLogger logger;
    
    public WsilParser (String aWsilUrl, String aUserName, String aPassword) {
        username = aUserName;
        password = aPassword;
        wsilUrl = aWsilUrl;
    }
    
    public void setLogger (IpmLogger aLogger) {
        logger = aLogger;
    }
    
    /**
    * Returns a list of BPEL composites defined in a WSIL document,
    * following all WSIL links it contains.
    * Each BpelComposite holds the list of services found for it.
    * @return List of BPEL composites in the WSIL
    */
    public List<BpelComposite> getComposites() 
        throws ImagingException {
        List<BpelComposite> composites = new ArrayList<BpelComposite>();
        InputStream stream = null;
        try {
            stream = getStream(wsilUrl, username, password);
            composites.addAll( followLinks(stream) );
        }
        finally
        {
            try { if (stream != null) stream.close(); }
            catch (Exception ignored) {} 
        }
        return composites;
    }
    
    /**
    * Recursive method that follows all WSIL links within a WSIL document.
    * Processes all Wsil links and for each calls this method recursively until there are no more Links.
    * For all Links that refer to a wsdl file
    *   - retrieve the calculated composite DN from the link
    *   - create a BpelComposite instance for the calculated composite DN and add this to the composite list
    *   - create a BPELComposite.Service instance for the found wsdl and add this to the found composite
    * Any found bpel service is added to a list that is associated with the corresponding BpelComposite instance.
    * <br><br>
    * There is no further analyzing performed on the wsdls or the bpel services
    * @param stream stream of a WSIL document
    * @return List of BpelComposite instances, with its list of bpel services
    */
    private List<BpelComposite> followLinks(InputStream stream) 
        throws ImagingException {
        List<BpelComposite> composites = new ArrayList<BpelComposite>();
        Inspection ins = readWsil(stream);
        // first follow Wsil links to other wsil files
        List links = ins.getLinks();
        for (Object linkItem: links) {
            Link link = (Link) linkItem;
            if ( isWislLink(link) ) { 
                String location = link.getLocation();
                // When the root document was fetched over http, links that are not http URLs are
                // not followed, so a remote document cannot make this process open local files.
                if (wsilUrl.startsWith("http") && !location.startsWith("http")) {
                    log("Skipping Link: "+location);
                    continue;
                }
                log("Following Link: "+location);
                // Credentials are sent only to a link with the same protocol, host and effective
                // port as the root URL; any other location is fetched without an Authorization
                // header.
                boolean sameOrigin = isSameOrigin(wsilUrl, location);
                InputStream linkStream = null;
                try {
                    // Recursion has no depth limit and no visited set, so a WSIL document that
                    // links back to itself or to an ancestor recurses until the stack overflows.
                    linkStream = getStream(location, sameOrigin ? username : null, sameOrigin ? password : null);
                    // Composites from linked documents come first in the list, so services of this
                    // document are merged into them when the DN matches.
                    composites.addAll( followLinks(linkStream) );
                }
                finally {
                    try { if (linkStream != null) linkStream.close(); }
                    catch (Exception ignored) {} 
                }
            }
        }
        // following calls to follow the wisl links have taken their full cycle
        List services = ins.getServices();
        for(Object svcItem: services) { 
            Service service = (Service)svcItem;
            if (isWorkflowService(service)) {
                // ---------------------------------------------------------------------
                // find the links for the wsdl; each one is added as a service
                // ---------------------------------------------------------------------
                List descs = service.getDescriptions();
              for(Object descItem: descs) {
                  Description desc = (Description) descItem;
                    if ( isWsdlLink(desc) ) {
                        String wsdl = desc.getLocation();
                        String stringDN = getStringDN(wsdl);
                        if (stringDN != null) {
                            log("Found Composite StringDN: "+stringDN+" WSDL: "+wsdl);
                            // find an existing BPEL composite for the calculated stringDN
                            BpelComposite composite = null;
                            // Linear search keeps one BpelComposite per DN, so several WSDLs of
                            // the same composite collect into a single entry.
                            for(BpelComposite c: composites) {
                                if(c.getCompositeDn().equals(stringDN)) {
                                    composite = c;
                                    break;
                                }
                            }
                            if (composite == null) {
                                composite = new BpelComposite(stringDN, true);
                                composite.setServices( getServices(service, stringDN, wsdl));
                                composites.add(composite);
                            } else {
                                composite.getServices().addAll( getServices(service, stringDN, wsdl));
                            }
                        }
                    }
                }
            }
        } // service
        return composites;
    }
    
    private static boolean isWislLink(Link link) {
        // Compared as a suffix so the namespace prefix and version are not checked.
        return link.getReferencedNamespace().endsWith("/inspection/");
    }

    private static boolean isSameOrigin(String baseUrl, String location) {
        try {
            URL base = new URL(baseUrl);
            URL target = new URL(location);
            int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && basePort == targetPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static boolean isWorkflowService(Service service) { 
        boolean soaInfraApplication = false;
        boolean partition = false;
        List abstracts = service.getAbstracts();
        for(Object absItem : abstracts) { 
            Abstract abs = (Abstract)absItem;
            // A service counts as workflow only if its abstracts include both the exact soa-infra
            // application marker and some "partition:" entry, in any order.
            if ( abs.getValue().equalsIgnoreCase("Application: soa-infra") ) {
                soaInfraApplication = true;
            }
            else if ( abs.getValue().toLowerCase(Locale.US).startsWith("partition:") ) {
                partition = true;
            }
        }
        return soaInfraApplication && partition;
    }

    private static boolean isWsdlLink(Description desc) {
        return desc.getReferencedNamespace().endsWith("/wsdl/");
    }
  
    /**
    * Calculate CompositeDN for a given bpel web service link
    * @param wsdlUrl bpel web service link
    * @return Composite DN for the supplied wsdl link, or null if the link does not match
    */
    private static String getStringDN(String wsdlUrl) {
        //  wsdlUrl:   http://host.example:7001/soa-infra/services/default/HandleRequestService/ProcessRequestService?wsdl
        //  stringDN:  default/HandleRequestService!Default
        String stringDN = null;
        Matcher matcher = compositeDNpattern.matcher(wsdlUrl);
        if (matcher.matches()) {
            stringDN = matcher.group(1);
            // A DN without an explicit revision gets "!Default" appended; a captured segment that
            // already holds "!" is left unchanged.
            if ( ! stringDN.contains("!")) {
                stringDN+="!Default";
            }
        }
        return stringDN;
    }
    
    /**
    * Convert a WSIL service into a list of BpelService instances 
    */
    private List<BpelComposite.Service> getServices(Service wsilService, String compositeDN, String wsdl) {
        // Only the first name of the WSIL service is used; a service with no names fails here with
        // an index exception.
        String name = ((Name)wsilService.getNames().get(0)).getValue();
        List<BpelComposite.Service> services = new ArrayList<BpelComposite.Service>();
        // for WSDLs
        BpelComposite.Service svc = new BpelComposite.Service( compositeDN, name, wsdl);
        services.add(svc);
        return services;
    }

    private void log(String msg) {
        if(logger != null) {
            logger.log(Level.FINE, msg);
        }
    }

    public static Inspection readWsil(InputStream wsilStream) 
        throws ImagingException {
        WSILReader reader = new WSILReader();
        Inspection ins = null;
        try { 
            ins = reader.readWSIL(wsilStream);
        } catch (IOException e) {
            // IO and parse failures both map to the same message key.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
        } catch (WSILException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
        }
        return ins;
    }

    /**
    * Get an input stream for the supplied WSIL path.
    * Use basic authentication if an http url is supplied
    */
    public static InputStream getStream(String wsilPath, String username, String password) 
        throws ImagingException {
        InputStream stream = null;
        if(wsilPath.startsWith("http")) {
            try {
                URL wsil = new URL(wsilPath);
                // Rebuilding through the multi-argument URI constructor quotes illegal characters
                // in the path and query and drops the fragment before the connection is opened.
                URI wsilUri = new URI( wsil.getProtocol(), 
                        wsil.getUserInfo(), 
                        wsil.getHost(), 
                        wsil.getPort(), 
                        wsil.getPath(), 
                        wsil.getQuery(), 
                        null); // ignore fragment
                wsil = wsilUri.toURL();
                URLConnection connection = wsil.openConnection();
                
                // A null username means no Authorization header; a null password with a username
                // is encoded as the literal "null".
                if (username != null) {
                    String userPassword = username + ":" + password;
                    // getBytes() uses the platform default charset, so non-ASCII credentials may
                    // encode differently on different hosts.
                    String encoding = new BASE64Encoder().encode (userPassword.getBytes());
                    connection.addRequestProperty("Authorization", "Basic " + encoding);
                }
    
                stream = connection.getInputStream();
            } catch (MalformedURLException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
            } catch (IOException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
            } catch (URISyntaxException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
            }
        } else {
            try {
                if(wsilPath.toLowerCase(Locale.US).startsWith("file://")) {
                    wsilPath = wsilPath.substring(7);
                }
                stream = new FileInputStream(wsilPath);
            } catch (FileNotFoundException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030", new String[] { });
            }
        }
        return stream;
    }
    
    
}
