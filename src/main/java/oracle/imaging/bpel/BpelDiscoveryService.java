package oracle.imaging.bpel;

import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;

/**
 * Service interface for BPEL service management.
 */
public interface BpelDiscoveryService {


    /**
     * Return a list of all BPEL composites.
     * @param con  mandatory connection
     * @return list of composites, never null
     * @throws ImagingException 
     */
    List<BpelComposite> getComposites(Connection con) throws ImagingException;

    /**
     * Return a list of all BPEL composites.
     * @param connectionNameId  mandatory connection
     * @return list of composites, never null
     * @throws ImagingException
     */
    List<BpelComposite> getComposites(NameId connectionNameId) throws ImagingException;

    /**
     * Return a list of operations for a BPEL service.
     * @param service mandatory
     * @return list of operations, never null
     * @throws ImagingException 
     */
    List<BpelOperation> getOperations(BpelComposite.Service service) throws ImagingException;
    
    /**
     * Return a list of the metadata elements found for a BPEL service, based 
     * on the information contained in its wsdl. 
     * @param bpelOperation BpelOperation
     * @return list of payload items for the operation
     * @throws ImagingException
     */
    List<BpelPayloadItem> getPayloadDefinition(BpelOperation bpelOperation) throws ImagingException;

    /**
     * Injects a document into BPEL from the doc id given.
     * @param docId document id
     * @throws ImagingException 
     */
    void injectDocument(String docId) throws ImagingException;
   
    /**
     * Determines if a BPEL definition exists for the given connection.
     * @param connectionNameId mandatory connection id
     * @return whether BPEL is available for use with the connection
     * @throws ImagingException 
     */
    boolean definitionExists(NameId connectionNameId) throws ImagingException;

}
