/*
 * Deletes a batch of documents in one IPM_DELETE_DOCUMENTS call made as the session user. Each
 * imaging document id becomes one dDocName row in a result set sent as DeletedDocIds. Repository
 * errors for access, locks, undeletable documents and legislative holds become specific imaging
 * error codes.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmDeleteDocumentImpl extends UcmRepositoryOperationImpl
{
  static final String DELETE_DOC_SERVICE = "IPM_DELETE_DOCUMENTS"; //NON-NLS
  static final String DELETE_DOC_IDS_RS  = "DeletedDocIds"; //NON-NLS

  public UcmDeleteDocumentImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * Sends a request to delete documents from the underlying repository.
   * 
   * @param docIds to be deleted
   * @throws ImagingException if there is an error is deleting the document
   */
  public void deleteDocuments(String[] docIds) throws ImagingException
  {
    // The result set has a single dDocName column. An empty docIds array still sends a request
    // with zero rows, and a null array fails at the loop.
    DataResultSet deletedDocsRS = new DataResultSetImpl();
    ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
    fields.add(new DataResultSet.Field("dDocName"));
    deletedDocsRS.setFields(fields);

    for (String docId : docIds)
    {
        // When no dDocName can be derived from an id, an empty name is sent instead, so every
        // input id still yields exactly one row.
        String dDocName= UcmDocUtils.getDDocName(docId);
        if( dDocName == null)
        {
            logger.log(Level.FINEST, "Encountered a null dDocName for "+ docId);
            dDocName = "";
        }
        DataObject nextDoc = new DataObjectImpl();
        nextDoc.put("dDocName", dDocName);        
        deletedDocsRS.addRow(nextDoc);
    }

      String userName   = SessionContext.getUser().getName();
      String userTenant = SessionContext.getUser().getTenantName();

      // No service parameters are passed; the document names travel only in the attached result
      // set.
      UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, DELETE_DOC_SERVICE, null);
      if (deletedDocsRS != null)
        request.addResultSet(DELETE_DOC_IDS_RS, deletedDocsRS);

    try
    {
      request.makeServiceCall();
    }
    catch (ServiceException e)
    {
      Map<Integer, UcmErrors.Conversion> conversions = new HashMap<Integer, UcmErrors.Conversion>();
      
      // Insufficient privilege and no access are both reported as not found (TCM-02001) with the
      // argument -1, so neither case says whether the document exists.
      UcmErrors.Conversion notFound = new UcmErrors.Conversion("TCM-02001", new String[] { "-1" });
      conversions.put(UcmErrors.RESOURCE_INSUFFICIENT_PRIVILEGE, notFound);
      conversions.put(UcmErrors.RESOURCE_CANNOT_ACCESS, notFound);
      
      // A locked document maps to TCM-02004 with dCheckoutUser as its argument.
      UcmErrors.Conversion locked = new UcmErrors.Conversion(true, "TCM-02004", new String[] { "dCheckoutUser" });
      conversions.put(UcmErrors.IPM_DOCUMENT_LOCKED, locked);
      
      UcmErrors.Conversion cantDelete = new UcmErrors.Conversion("TCM-08006");
      conversions.put(UcmErrors.IPM_CANT_DELETE_DOC, cantDelete);
      
      UcmErrors.Conversion legislativeHold = new UcmErrors.Conversion("TCM-02008");
      conversions.put(UcmErrors.IPM_LEGISLATIVE_HOLD, legislativeHold);
      
      throw UcmErrors.convertRepositoryError(e, conversions);
    }
  }
}
