/*
 * Discovers composites and their services from the local file system, and logs outgoing messages
 * instead of sending them. getComposites chooses its source from the connection details. A
 * "bpel.wsdl.path" directory is scanned under soa-infra/services/default for composite directories
 * and the WSDL files inside them. Otherwise a "bpel.wsil.path" is passed to WsilParser. Any
 * failure during discovery is reported as an ImagingException with code TCM-09033. sendMessage
 * writes the client policy, its configuration and the payload to the fine log level.
 */
package oracle.imaging.bpel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.Service;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.bpel.utils.WsilParser;
import oracle.imaging.session.SessionContext;

public class FilePathBpelManager extends BpelManager {

    static final String wsdlFormat = "file:%s/%s/%s/%s!%s/%s.wsdl";
    /**
     * Together with domain this forms the scanned base, e.g. /data + "soa-infra/services" +
     * "default" gives /data/soa-infra/services/default.
     */
    static final String contextRoot = "soa-infra/services";
    static final String domain = "default";

    public FilePathBpelManager(Connection connection) {
        super(connection);
    }

    @Override
    public List<BpelComposite> getComposites() throws ImagingException {
        Connection.Details connectionDetails = util.getConnection().getDetails();
        if (connectionDetails.containsKey("bpel.csf.key"))
            util.getCredential();
        List<BpelComposite> composites = new ArrayList<BpelComposite>();

        try {
            // The WSDL path wins when both keys are present.
            if (connectionDetails.containsKey("bpel.wsdl.path")) {
                composites.addAll(getCompositesWithLocator(connectionDetails));
            } else if (connectionDetails.containsKey("bpel.wsil.path")) {
                composites.addAll(getCompositesWithWsil(connectionDetails));
            } else {
                // Thrown inside the try so that a connection with neither key is also reported
                // through the TCM-09033 wrapper below.
                throw new RuntimeException("Not a WSDL or WSIL connection.");
            }
            return composites;
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-09033", new String[0]);
        }
    }

    private List<BpelComposite> getCompositesWithLocator(Connection.Details connectionDetails) {
        List<BpelComposite> composites = new ArrayList<BpelComposite>();
        String wsdlPath = connectionDetails.get("bpel.wsdl.path");
        String compositePath = String.format("%s/%s/%s", wsdlPath, contextRoot, domain);
        File compositeDir = new File(compositePath);
        // File.list returns null when the path is missing or is not a directory. In that case the
        // result is an empty list rather than an error.
        String[] dirList = compositeDir.list();
        if (dirList != null) {
            for (int i = 0; i < dirList.length; i++) {
                // Only entry names containing "!" are taken as composites, e.g. "Order!1.0"
                // becomes the DN "default/Order!1.0".
                if (dirList[i].contains("!")) {
                    String compositeDn = domain + "/" + dirList[i];
                    BpelComposite bpelComposite =
                        new BpelComposite(compositeDn, true);
                    // A null filter asks for every WSDL file found in the composite directory.
                    bpelComposite.setServices(getServices(compositeDn, null));
                    composites.add(bpelComposite);
                }
            }
        }
        return composites;
    }

    private List<BpelComposite> getCompositesWithWsil(Connection.Details connectionDetails) throws ImagingException {
        String wsilPath = connectionDetails.get("bpel.wsil.path");
        WsilParser parser = new WsilParser(wsilPath, null, null);
        List<BpelComposite> composites = parser.getComposites();
        return composites;
    }

    /**
     * Lists the WSDL files directly inside base/soa-infra/services/compositeDn. Each file becomes
     * a service named after the file up to its first dot, with a file: URL. For example,
     * Approve.wsdl in default/Order!1.0 gives the name Approve and the URL
     * file:base/soa-infra/services/default/Order!1.0/Approve.wsdl.
     */
    private List<BpelComposite.Service> getServices(String compositeDn, String serviceFilter) {
        List<BpelComposite.Service> services = new ArrayList<BpelComposite.Service>();
        Connection.Details connectionDetails = util.getConnection().getDetails();
        String wsdlPath = connectionDetails.get("bpel.wsdl.path");
        String path = String.format("%s/" + contextRoot + "/%s", wsdlPath, compositeDn);

        File compositeDir = new File(path);
        String[] dirList = compositeDir.list();
        if (dirList != null) {
            for (int i = 0; i < dirList.length; i++) {
                if (dirList[i].endsWith(".wsdl")) {
                    // Splitting on every dot keeps only the text before the first dot, so
                    // "a.b.wsdl" yields the name "a".
                    String[] parts = dirList[i].split("\\.");
                    String  name = parts[0];
                    String wsdlFile = "file:" + path + "/" + dirList[i];
                    // A non-null filter keeps only the service whose derived name matches it
                    // exactly.
                    if (serviceFilter == null || serviceFilter.equals(name)) {
                        BpelComposite.Service service = new BpelComposite.Service(compositeDn, name, wsdlFile);
                        services.add(service);
                    }
                }
            }
        }
        return services;
    }
    
    @Override
    public void sendMessage(Binding binding, Service wsdlService, Port wsdlPort, String wsdlUrl, String payloadXml, String clientPolicy, Map<String, Object> policyConfig) {
       // just spit out the info
       if (clientPolicy != null){
           logger.fine(clientPolicy);
           for (String key:policyConfig.keySet())
               logger.fine("\t" + key + "=" + policyConfig.get(key));
       }
       // The payload is logged whether or not a policy was supplied.
       logger.fine(payloadXml);
    }

}
