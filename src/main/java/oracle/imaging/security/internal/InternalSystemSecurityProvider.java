package oracle.imaging.security.internal;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.IpmEntityUtils;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.SystemSecurityProvider;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;

import org.eclipse.persistence.exceptions.DatabaseException;

public class InternalSystemSecurityProvider extends InternalBaseSecurityProvider implements SystemSecurityProvider
{
    
    public InternalSystemSecurityProvider()
    {
    }
    
    /**
     * Persists the specified system security items.
     * 
     * @param systemArea System security area that is being set.
     * @param systemSecurityList List of system security items to set.
     */
    public void setSecurity
    ( 
        SystemSecurity.SystemArea       systemArea,
        List<SystemSecurity>            systemSecurityList 
    ) 
        throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "setSecurity");
        EntityManager em = null;
        try
        {
            em = openEntityManager();
            em.getTransaction().begin();
            
            // Delete existing system security items.
            Query deleteQuery = em.createNamedQuery("SystemSecurity.DeleteArea");
            deleteQuery.setParameter("systemArea", systemArea);
            deleteQuery.executeUpdate();
            
            // Copy new system security items.
            for (SystemSecurity item : systemSecurityList)
            {
                // assign the security area
                ImagingPackageAccess.setSystemSecurityArea(item, systemArea);
                
                // now persist.
                em.persist(item);
            }
                        
            em.getTransaction().commit();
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
            logger.exiting(logPoint);
        }
    }
    
    /**
     * Returns the system security items for specified security area and sets the
     * appropriate roles in the policy for each.
     * 
     * @param systemArea System security area to retrieve.
     * 
     * @return A List of SystemSecurity Objects for the system area.
     */
    public List<SystemSecurity> getSecurity(SystemSecurity.SystemArea systemArea) throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "getSecurity");
        EntityManager em = null;
        try
        {
            em = openEntityManager();
            
            Query selectQuery = em.createNamedQuery("SystemSecurity.FindByArea");
            selectQuery.setParameter("systemArea", systemArea);
            
            List<SystemSecurity> systemSecurityList = selectQuery.getResultList();

            // sync the security assignments with the OPSS system.
            PolicyManager policyManager = PolicyManager.getInstance();
            policyManager.ensureSecurityItems( systemSecurityList );
            
            return systemSecurityList;            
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
            logger.exiting(logPoint);
        }
        
    }

    /**
     * Seeds the default system security items for all system areas for new installations.
     * Default system permissions are created for the supplied default system user if the system
     * contains no system securtiy items for the given system area.
     * 
     * @param user Default user to provide full access permissions.
     * @param group Default group to provide full access permissions.
     * @param role Default role to provide full access permissions.
     * 
     * @return false if any system area already had security items.
     */
    public boolean seedSystemSecurityItems( SecurityMember user, SecurityMember group, SecurityMember role ) throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "seedSystemSecurityItems");
        EntityManager em = null;
        boolean allSecurityAdded = true;
        try
        {
            em = openEntityManager();
            // Loop through each SystemArea in the SystemSecurity class except INTEGRATIONS.
            for (SystemSecurity.SystemArea systemArea : SystemSecurity.SystemArea.values())
            {
                // INTEGRATIONS is never seeded.
                if (systemArea != SystemSecurity.SystemArea.INTEGRATIONS)
                {
                    // Get number of system security items for the security area.
                    Query selectQuery = em.createNamedQuery("SystemSecurity.GetCountByArea");
                    selectQuery.setParameter("systemArea", systemArea);
                    Long itemCount = (Long) selectQuery.getSingleResult();
    
                    // Set the default administrator permissions if no existing system securty items for the security area.
                    if (itemCount <= 0)
                    {
                        // set default user permissions.
                        SystemSecurity systemSecurity = new SystemSecurity(user, true);
                        List<SystemSecurity> systemSecurityList = new ArrayList<SystemSecurity>();
                        systemSecurityList.add(systemSecurity);                    
    
                        // set default group permissions.
                        if (group != null)
                        {
                            systemSecurity = new SystemSecurity(group, true);
                            systemSecurityList.add(systemSecurity);
                        }
                        
                        // set default role permissions.
                        if (role != null) {
                        	systemSecurity = new SystemSecurity(role, true);
                        	systemSecurityList.add(systemSecurity);
                        }
                        
                        // persist the security items.
                        setSecurity(systemArea, systemSecurityList);
                    }
                    else
                    {
                        // One pre-populated area is enough to make the result false, while the
                        // other areas are still seeded.
                        allSecurityAdded = false;
                    }
                }
            }
        }
        finally
        {
            closeEntityManager(em);
            logger.exiting(logPoint);
        }
        
        return allSecurityAdded;
    }

    // Determines the permissions of the current user on a given system area: a permission is
    // granted if any security item that applies to the user grants it.
    public SystemSecurity.Permissions getPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException
    {
        LogPoint logPoint = logger.entering(this.getClass(), "getPermissions");
        EntityManager em = null;
        
        try
        {
            // The agent check comes before opening an entity manager, so agent calls never query
            // the database.
            if (IdentityManager.currentUserIsAgent())
            {
                // the agent user should have all permissions from an opss security perspective
                return new SystemSecurity.Permissions( true );
            }
            
            em = openEntityManager();
                
            // get security items relevant to the user/group and the required permission
            String inClause = IpmEntityUtils.getSecurityNamesInClause();
            
            // Has no version condition, unlike the definition lookup; every item of the area is
            // considered.
            String queryStringFormat = "SELECT s FROM SystemSecurity s WHERE s.systemArea = :systemArea AND %s";
                            
            String queryString = String.format(queryStringFormat, inClause);
                
            Query query = em.createQuery(queryString);
            query.setParameter("systemArea", systemArea);
            query.setParameter("userType", SecurityMember.Type.USER);
            // the group type is only set when the query uses it
            if (queryString.contains(":groupType"))
            {
                query.setParameter("groupType", SecurityMember.Type.GROUP);
            }   
            
            List securityList = query.getResultList();
            
            SystemSecurity.Permissions permissions = new SystemSecurity.Permissions(false);
            
            // now iterate over all the security items
            for (Object securityObject : securityList)
            {
                BaseSecurity security = (BaseSecurity) securityObject;
                
                // dig out the permissions
                BasePermissions securityPermissions = security.getPermissions();
                for( BasePermissions.Permission key : securityPermissions.getKeys() )
                {
                    // set permission to true if any security items have
                    // that permission defined in them.
                    if (securityPermissions.getPermission(key))
                    {
                        // Only true values are copied, so the order of items does not change the
                        // result.
                        permissions.setPermission(key, true);
                    }
                }
                
            }
            
            return permissions;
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
    
}
