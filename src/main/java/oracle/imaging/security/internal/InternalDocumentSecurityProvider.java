/*
 * Reads and deletes the document security items of an application definition through named JPA
 * queries, opening and closing its own EntityManager on each call and logging entry and exit.
 * Reads return each stored item passed through Document.getIpmManagedDocSecurity, while the delete
 * runs and commits its own transaction.
 */
package oracle.imaging.security.internal;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.session.SessionContext;

import org.eclipse.persistence.exceptions.DatabaseException;

public class InternalDocumentSecurityProvider extends InternalBaseSecurityProvider 
                                              implements DocumentSecurityProvider
{

    public InternalDocumentSecurityProvider()
    {
    }

    public List<Application.DocumentSecurity> getDocumentSecurity(Application application)
    throws ImagingException
    {
        LogPoint logPoint = logger.entering( this.getClass(), "getDocumentSecurity");        
        EntityManager em = null;
        
        try
        {
            em = openEntityManager();
            
            Query selectQuery = em.createNamedQuery("DocumentSecurity.Find");
            selectQuery.setParameter("definitionId", application.getId());
            // Items are fetched only for the application's id and its current definition version.
            selectQuery.setParameter("definitionVersion", ImagingPackageAccess.getDefinitionVersion(application));
                        
            List<Application.DocumentSecurity> documentSecurityItems = 
                selectQuery.getResultList();
        
            List<Application.DocumentSecurity> restrictedItems =
                new ArrayList<Application.DocumentSecurity>(documentSecurityItems.size());
            
            // The output keeps the query's order and count, one converted item per stored item; an
            // empty result gives an empty list.
            for (Application.DocumentSecurity docSecurity : documentSecurityItems)
            {
                restrictedItems.add(Document.getIpmManagedDocSecurity(docSecurity));
            }
            
            return restrictedItems;
        }
        catch( DatabaseException e )
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
        catch( PersistenceException e )
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
        finally
        {
            closeEntityManager(em);
            logger.exiting( logPoint );
        }
        
    }

    /**
     * Unlike the read, this method catches nothing, so JPA exceptions propagate unwrapped; the
     * delete binds only the application id.
     */
    public void deleteDocumentSecurity( Application application ) 
        throws ImagingException
    {
      LogPoint logPoint = logger.entering( this.getClass(), "deleteDocumentSecurity");        
      EntityManager em = null;
      
      try
      {
          em = openEntityManager();
          Query deleteQuery = em.createNamedQuery( "DocumentSecurity.Delete" );
          deleteQuery.setParameter("definitionId", application.getId());
          // Begin and commit bracket the bulk delete because executeUpdate needs an active
          // transaction; if the delete throws, the commit is skipped and the EntityManager is
          // still closed in finally.
          em.getTransaction().begin();
          deleteQuery.executeUpdate();
          em.getTransaction().commit();
      }
      finally
      {
          closeEntityManager(em);
          logger.exiting( logPoint );
      }
      
    }
}
