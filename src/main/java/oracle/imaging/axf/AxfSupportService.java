package oracle.imaging.axf;

import java.util.Hashtable;
import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.NameId;

/**
 * Contract for BPEL connection lookups; each operation may fail with ImagingException.
 */
public interface AxfSupportService
{
    /**
     * Provides a list of all existing BPEL connections.
     *
     * @return a list of BPEL connections
     * @throws ImagingException
     */
    List<NameId> listBpelConnections() throws ImagingException;

    /**
     * Retrieves the Java Naming and Directory Interface (JNDI) properties
     * of the given BPEL connection.
     *
     * @param connNameId The NameId representation of the BPEL connection
     * @return The JNDI and other connectivity related information
     * @throws ImagingException
     */
    Hashtable getBpelJndiProperies(NameId connNameId) throws ImagingException;


}
