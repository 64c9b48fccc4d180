package oracle.imaging.bpel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import oracle.imaging.ImagingException;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.common.JMSPublisher;
import oracle.imaging.session.SessionContext;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Simple wrapper around the JPA calls for querying or updating fault data.
 */
public class BpelFaultManager extends IpmEntityManager {

    public BpelFaultManager() {
        super(IpmEntityManager.PersistenceUnit.IPMDB);
    }

    /**
     * Logs a BPEL fault to the database. 
     * 
     * @param docId The GUID of the document
     * @param appId The Capture application ID that the document is part of
     * @param batchId The Capture batch ID that the document is part of
     * @param faultMsg Should be no longer than 1000 characters, which is the 
     *        max length bpelFaultData.faultMessage.
     * @throws ImagingException
     */
    public void logFault(String docId, long appId, long batchId, String faultMsg) 
        throws ImagingException {
        
        BpelFaultData faultData = new BpelFaultData(docId, appId, batchId, 
                                                    new Date(), faultMsg);
        EntityManager em = null;
        try {
            em = openEntityManager();
            // The whole persist runs in one transaction. A duplicate docId or an oversized message
            // fails at commit and is reported as TCM-00777.
            em.getTransaction().begin();
            em.persist(faultData);
            em.getTransaction().commit();
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de,
                                     "TCM-00777", new String[]{});                                     
    
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, 
                                       "TCM-00777", new String[]{});
        } finally {
            closeEntityManager(em);
        }        
    }
    
    /**
     * Dates must be in yyyy-MM-dd form. A parse failure becomes an IllegalArgumentException that
     * names the parameter and shows the bad value.
     */
    private Date getDateObject(String value, String paramName) {
        try {
          DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
          return dateFormat.parse(value);
        } catch(ParseException e) {
          // Prints "None" for a null value so the error message is readable.
          if(value == null)
            value = "None";
          
          throw new IllegalArgumentException(paramName + "='" + value + "'", e);
        }
    }

    /**
     * Returns a list of BPEL faults that match the given query criteria
     * @param startDateStr Earliest faultDate to find
     * @param endDateStr Latest faultDate to find
     * @param appId Match faults from this capture application ID
     * @param batchId Match faults from this capture batch ID
     * @param docId Match faults from this capture document GUID
     * @return List of faults matching the query criteria, may be empty
     * @throws ImagingException
     */
    public List<BpelFaultData> listFaults(String startDateStr, String endDateStr, 
                                        Long appId, Long batchId, String docId) 
        throws ImagingException {
        EntityManager em = null;
        try {
            em = openEntityManager();
            
            // Build the query predicates depending on which query parameters 
            // have been provided
            Date startDate = null;
            Date endDate = null;
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("Select d from BpelFaultData d");
            
            // The first predicate added uses "where" and every later one uses "and". With no
            // criteria the query returns all faults.
            String conjunction = " where";
            
            // A null or empty string means that filter is not applied. appId and batchId are
            // treated as absent only when null, so 0 is a real filter value.
            if (startDateStr != null && startDateStr.length() > 0) {
                startDate = getDateObject(startDateStr, "startDate");
                
                queryBuilder.append(conjunction);
                queryBuilder.append(" d.faultDate >= :startDate");
                conjunction = " and";
            }
            
            if (endDateStr != null && endDateStr.length() > 0) {
                endDate = getDateObject(endDateStr, "endDate");
                
                queryBuilder.append(conjunction);
                queryBuilder.append(" d.faultDate <= :endDate");
                conjunction = " and";
            }
            
            if (appId != null) {
                queryBuilder.append(conjunction);
                queryBuilder.append(" d.appId = :appId");
                conjunction = " and";
            }
            
            if (batchId != null) {
                queryBuilder.append(conjunction);
                queryBuilder.append(" d.batchId = :batchId");
                conjunction = " and";
            }
            
            if (docId != null && docId.length() > 0) {
                queryBuilder.append(conjunction);
                queryBuilder.append(" d.docId = :docId");
                conjunction = " and";
            }
            
            // Each parameter is bound under exactly the same condition that added its predicate;
            // the two lists must stay in step, or the query fails on an unbound or unknown
            // parameter.
            Query query = em.createQuery(queryBuilder.toString());
            
            if (startDate != null) {
                // Binding as DATE matches the column's temporal type, so both bounds include the
                // whole named day.
                query.setParameter("startDate", startDate, TemporalType.DATE);
            }
            
            if (endDate != null) {
                query.setParameter("endDate", endDate, TemporalType.DATE);
            }
            
            if (appId != null) {
                query.setParameter("appId", appId);
            }
            
            if (batchId != null) {
                query.setParameter("batchId", batchId);
            }
            
            if (docId != null && docId.length() > 0) {
                query.setParameter("docId", docId);
            }

            List<BpelFaultData> results = query.getResultList();

            return results;
                                         
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de,
                                     "TCM-00777", new String[]{});                                     
    
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, 
                                       "TCM-00777", new String[]{});
        } finally {
            closeEntityManager(em);
        }
    }
    
    /**
     * Requests BPEL to resubmit a document and removes the fault record in the
     * database if the operation was successful.
     * 
     * @param bfd
     * @throws ImagingException
     */
    public void resubmitFault(BpelFaultData bfd) throws ImagingException {
        
        EntityManager em = null;
        try {
            em = openEntityManager();
            em.getTransaction().begin();
            // Merge first, because remove needs a managed instance and the caller's object may be
            // detached.
            BpelFaultData mergedBfd = em.merge(bfd);
            em.remove(mergedBfd);
            
            // Send message to BPEL to rerun the document; if an exception is 
            // thrown the transaction is not committed.
            JMSPublisher
                .getInstance().sendBpelInject(bfd.getDocId(), bfd.getAppId(),
                                              bfd.getBatchId());
            em.getTransaction().commit();
            
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de,
                                     "TCM-00777", new String[]{});                            
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, 
                                       "TCM-00777", new String[]{});
        } finally {
            closeEntityManager(em);
        }        
    }
    
    /**
     * Removes a fault record from the database, without taking any additional 
     * action on the document itself.
     * 
     * @param bfd
     * @throws ImagingException
     */
    public void clearFault(BpelFaultData bfd) throws ImagingException {
        
        EntityManager em = null;
        try {
            em = openEntityManager();
            em.getTransaction().begin();
            // Merged so that a detached object can be removed; if the row is already gone, merge
            // can create a new managed instance, and removing it deletes nothing from the
            // database.
            BpelFaultData mergedBfd = em.merge(bfd);
            em.remove(mergedBfd);
            em.getTransaction().commit();
            
        } catch (DatabaseException de) {
            throw new ImagingException(SessionContext.getUserLocale(), de,
                                     "TCM-00777", new String[]{});                                     
    
        } catch (PersistenceException pe) {
            throw new ImagingException(SessionContext.getUserLocale(), pe, 
                                       "TCM-00777", new String[]{});
        } finally {
            closeEntityManager(em);
        }
    }
}
