/*
 * Reads, writes and evaluates per-definition security items through JPA queries on the IPMDB unit.
 * The read and permission methods open and close their own EntityManager. updateDefinitionSecurity
 * and deleteDefinitionSecurity work inside an EntityManager and transaction owned by the caller.
 * The permission and listing queries splice in the clause from
 * IpmEntityUtils.getSecurityNamesInClause, which brings a :userType parameter that is always bound
 * and a :groupType parameter that is bound only when the clause text contains it. The query
 * methods rethrow database and persistence failures as ImagingException in the user's locale.
 */
package oracle.imaging.security.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.IpmEntityUtils;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * @see oracle.imaging.security.DefinitionSecurityProvider
 */
public class InternalDefinitionSecurityProvider extends InternalBaseSecurityProvider implements DefinitionSecurityProvider
{
    
    /**
     * Own IdentityManager reference, separate from the inherited protected field of the same name;
     * both are taken from IdentityManager.getInstance().
     */
    private final IdentityManager identityManager;

    public InternalDefinitionSecurityProvider()
    {
        // Get the currently active Identity Manager
        this.identityManager = IdentityManager.getInstance();
    }

    /**
     * Loads the security items stored for this definition's id and version, sorts them and
     * attaches them to the definition.
     */
    public void getDefinitionSecurity(Definition definition) throws ImagingException
    {
        LogPoint logPoint = logger.entering( this.getClass(), "getDefinitionSecurity");        
        EntityManager em = null;
        
        try
        {
            em = openEntityManager();
            
            Query selectQuery = em.createNamedQuery("DefinitionSecurity.Find");
            selectQuery.setParameter("definitionId", definition.getId());
            // The version is read through ImagingPackageAccess and bound alongside the id, so the
            // query is limited to this definition version.
            selectQuery.setParameter("definitionVersion", ImagingPackageAccess.getDefinitionVersion(definition));
                        
            List<Definition.Security> definitionSecurityItems = selectQuery.getResultList();
                                
            // Order the list
            Collections.sort(definitionSecurityItems);
            
            // The list was sorted in place above, which requires Definition.Security to be
            // Comparable; a query with no rows still hands the definition an empty list.
            definition.setSecurity(definitionSecurityItems);
            
        }
        catch( DatabaseException e )
        {
            // Both exception types map to the same ImagingException, built from the user's locale
            // with no message arguments, and the original exception is passed along.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
        catch( PersistenceException e )
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
        }
        finally
        {
            // Runs even when openEntityManager threw, in which case em is still null here.
            closeEntityManager(em);
            logger.exiting( logPoint );
        }
        
    }
    
    /**
     * Persists every security item currently on the definition through the caller's EntityManager.
     * No transaction is begun or committed here, so the writes take effect only when the caller
     * commits. Existing rows are not removed by this method, and an empty list persists nothing.
     */
    public void updateDefinitionSecurity(Definition definition, EntityManager em)
    throws ImagingException
    {
        LogPoint lp = logger.entering(this.getClass(), "updateDefinitionSecurity");
        try
        {
            // Copy new definition security items.
            List<Definition.Security> definitionSecurityItems;
            definitionSecurityItems = definition.getSecurity();
            
            for (Definition.Security definitionSecurity : definitionSecurityItems)
            {
                em.persist(definitionSecurity);
            }
        }
        finally
        {
            logger.exiting(lp);
        }
    }
    
    /**
     * Runs the named bulk delete, binding only the definition id, in the caller's EntityManager;
     * JPA's executeUpdate needs an active transaction there, which this method does not start.
     */
    public void deleteDefinitionSecurity(Definition definition, EntityManager em)
    throws ImagingException
    {
        LogPoint lp = logger.entering(this.getClass(), "deleteDefinitionSecurity");
        
        try
        {
            // Delete existing definition security items.
            Query deleteQuery = em.createNamedQuery("DefinitionSecurity.Delete");
            deleteQuery.setParameter("definitionId", definition.getId());
            deleteQuery.executeUpdate();
        }
        finally
        {
            logger.exiting(lp);
        }
        
    }
    
    // Combines the permissions of every security item that applies to the current user.
    // Items of version 0 are used if present, otherwise those of the latest definition version.
    public void loadDefinitionPermissions(Definition definition, EntityManager em)
    throws ImagingException
    {
        // On the non-admin path the em argument is replaced by a freshly opened one, and only that
        // one, tracked in openedEm, is closed in finally; the caller's EntityManager is neither
        // used nor closed here.
        LogPoint lp = logger.entering(this.getClass(), "loadDefinitionPermissions");
        EntityManager openedEm = null;
                        
        try
        {                        
            Definition.Permissions definitionPermissions = new Definition.Permissions();
            
            // we must check if current user is a System admin, they get FULL perms
            SystemManager systemManager = new SystemManager();
            // Being administrator on the definition's security area short-circuits to every
            // permission set, without running any query.
            boolean fullPerms = systemManager.getPermissions(definition.getDefinitionSecurityArea()).getAdministrator();
            
            if (fullPerms)
            {
                // set all items to true.
                definitionPermissions.setAll(true);
            }
            else
            {
                // we need to get the most permissive set of permissions for all the security
                // items (i.e. user/group) that the user belongs to.
                
                em = openedEm = openEntityManager();
                
                // The same clause fills both queries below and brings in the :userType and,
                // possibly, the :groupType parameters.
                String inClause = IpmEntityUtils.getSecurityNamesInClause();
                
                // look for version 0 or latest definition version.                
                String queryStringFormat = "SELECT s FROM Definition$Security s WHERE s.id = :id AND %1$s AND s.version = 0";
                
                // check for version 0
                String queryString = String.format(queryStringFormat, inClause);
                Query query = em.createQuery(queryString);
                query.setParameter("id", definition.getId());
                query.setParameter("userType", SecurityMember.Type.USER);
                // the group type is only set when the query uses it
                if (queryString.contains(":groupType"))
                {
                    query.setParameter("groupType", SecurityMember.Type.GROUP);
                }   
                
                // Example: if the user's items exist only at version 3, the highest version, this
                // query returns nothing and the fallback below reruns it for version 3. If the
                // user has any version-0 item, later versions are ignored entirely.
                List securityList = query.getResultList();
                
                // if there are no objects then
                if (securityList.size() == 0)
                {
                    // revert to looking for the max version.
                    queryStringFormat = "SELECT s FROM Definition$Security s WHERE s.id = :id AND %1$s AND s.version = (SELECT MAX(s2.version) FROM Definition$Security s2 WHERE s2.id = :id)";
                    
                    queryString = String.format(queryStringFormat, inClause);     
                    
                    // The fallback's subquery takes MAX over every row for the id, whatever its
                    // user, so the version is picked first and the user filter is then applied to
                    // it; if the user has no item at that version, the list stays empty and the
                    // permissions object is attached as constructed.
                    query = em.createQuery(queryString);
                    query.setParameter("id", definition.getId());
                    query.setParameter("userType", SecurityMember.Type.USER);
                    // the group type is only set when the query uses it
                    if (queryString.contains(":groupType"))
                    {
                        query.setParameter("groupType", SecurityMember.Type.GROUP);
                    }   
                    
                    securityList = query.getResultList();
                }
                
                // now iterate over all the security items
                for (Object securityObject : securityList)
                {
                    
                    // The query is untyped, so each row is cast to BaseSecurity to reach its
                    // permissions.
                    BaseSecurity security = (BaseSecurity) securityObject;
                    
                    // dig out the permissions
                    BasePermissions securityPermissions = security.getPermissions();
                    for( BasePermissions.Permission key : securityPermissions.getKeys() )
                    {
                        // if the permission for this security is 
                        // set to true then we want to copy it to the def perms
                        if (securityPermissions.getPermission(key))
                        {
                            // Permissions are only ever switched on, which gives a union: one item
                            // granting A and another granting B yield both, and a false in one
                            // item never clears a permission granted by another.
                            definitionPermissions.setPermission(key, true);
                        }
                    }                    
                }
            }            
                            
            // Reached on both paths, so the definition always receives a fresh Permissions object,
            // either fully set or built from the matching items.
            definition.setPermissions(definitionPermissions);
        }
        
        finally
        {
            closeEntityManager(openedEm);
            logger.exiting( lp );
        }
    }

    /**
     * Returns the id and name of the latest version of each definition of entity class
     * defClassName. The list can be narrowed by a filter value and, unless ignoreSecurity is set,
     * by the current user's permissions. Four query shapes come from abilityFilter being null or
     * not and from ignoreSecurity, plus an extra OR branch when the filter is the WORKFLOW
     * connection type.
     */
    @Override    
    public List<NameId> listDefinitions(DefinitionManager.Ability ability, Object abilityFilter, String defClassName, boolean ignoreSecurity) throws ImagingException
    {
        EntityManager em = null;
        
        try
        {
        
            // Build the query to search the security with variables abilityFilter, ability.
            String queryStringFormat = null;
            String queryString = null;

            // With no filter, abilityProp is the permission column tested in the security
            // subquery. With a filter, it is the definition property under abilitySection that is
            // matched against :filter.
            String abilityProp   = ability.getAbilityProperty();
            String abilitySection = ability.getAbilitySection();
            
            if (abilityFilter == null)
            {
                if (ignoreSecurity)
                {                    
                    // The correlated subquery keeps only the row whose version is highest for its
                    // id, so each definition appears once.
                    queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) ORDER BY d.name";
                    queryString = String.format(queryStringFormat, defClassName);
                }
                else
                {                    
                    // get the unqualified security class name
                    Class abilityClass = ability.getAbilityClass();
                    // Only the simple class name is used, because the query names entities that
                    // way, as in Definition$Security.
                    String secClassName = getEntityClassName(abilityClass);
                    
                    String inClause = IpmEntityUtils.getSecurityNamesInClause(); 
                    
                    // MAX over the user's matching items equals 1 only when at least one item
                    // grants the ability. Items valued 0 and 1 give 1 and the definition is
                    // listed. Items valued only 0 give 0. No matching items give null, which fails
                    // the comparison and hides the definition.
                    queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) AND (SELECT MAX(s.permissions.%2$s) FROM %3$s s WHERE s.id=d.id AND s.version = d.version AND %4$s) = 1 ORDER BY d.name";
                    queryString = String.format(queryStringFormat, defClassName, abilityProp, secClassName, inClause);
                }
            }
            else 
            {
                // check whether the filter is the workflow connection type
                boolean isWorkflow = (abilityFilter == oracle.imaging.Connection.ConnectionType.WORKFLOW) ? true : false;
                
                // isWorkflow compares by reference, so it is true only for the WORKFLOW enum
                // constant itself.
                if (ignoreSecurity)
                {
                    if (isWorkflow)
                    {
                        // The workflow form matches either :filter or :filter2 on the same
                        // property; both are bound below.
                        queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE (d.%3$s.%2$s = :filter OR d.%3$s.%2$s = :filter2) AND d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) ORDER BY d.name";
                    }
                    else
                    {
                        queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE d.%3$s.%2$s = :filter and d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) ORDER BY d.name";
                    }
                    
                    queryString = String.format(queryStringFormat, defClassName, abilityProp, abilitySection);
                }
                else
                {
                    String inClause = IpmEntityUtils.getSecurityNamesInClause(); 
                    
                    // In these forms the security subquery always tests the view permission on
                    // Definition$Security, whatever abilityProp is, because abilityProp is used
                    // for the filter property; %3$s is the user clause and %4$s the section, the
                    // reverse of the unfiltered secured form.
                    if (isWorkflow)
                    {
                        // note the explicit check in the (SELECT MAX...) subquery
                        queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE " +
                        		"(d.%4$s.%2$s = :filter OR d.%4$s.%2$s = :filter2) " +
                                "AND d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) AND " +
                                "(SELECT MAX(s.permissions.view) FROM Definition$Security s WHERE s.id=d.id AND s.version = d.version AND %3$s) = 1 ORDER BY d.name";
                    }
                    else
                    {
                        // note the explicit check in the (SELECT MAX...) subquery
                        queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE d.%4$s.%2$s = :filter and d.version = (SELECT MAX(d2.version) FROM %1$s d2 WHERE d2.id = d.id) " +
                                            "AND (SELECT MAX(s.permissions.view) FROM Definition$Security s WHERE s.id=d.id AND s.version = d.version AND %3$s) = 1 ORDER BY d.name";
                    }
                    
                    // The argument order must match the placeholders: defClassName %1$s,
                    // abilityProp %2$s, inClause %3$s, abilitySection %4$s.
                    queryString = String.format(queryStringFormat, defClassName, abilityProp, inClause, abilitySection);
                }
            }
            
            // Opened only after the query text is built, so a failure while building it leaves em
            // null for the finally block.
            em = openEntityManager();
                                
            Query query = em.createQuery(queryString);
            if (abilityFilter != null)
            {            
                // a "workflow" filter also matches the WORKFLOW connection type
                if (abilityFilter.toString().equalsIgnoreCase("workflow"))
                {
                    // This text check must agree with the reference check that put :filter2 into
                    // the query, because JPA fails both on binding a parameter the query lacks and
                    // on executing with one left unbound.
                    query.setParameter("filter2", oracle.imaging.Connection.ConnectionType.WORKFLOW);
                }
                
                query.setParameter("filter", abilityFilter);
            }
            
            // skip setting the security params if ignoring security
            if (!ignoreSecurity)
            {            
                // The security parameters appear only in the queries that apply security, so they
                // are bound only then.
                query.setParameter("userType", SecurityMember.Type.USER);            
                // the group type is only set when the query uses it
                if (queryString.contains(":groupType"))
                {
                    query.setParameter("groupType", SecurityMember.Type.GROUP);
                }
            }  
            
            List results = query.getResultList();
            
            List<NameId> nameIdList = new ArrayList<NameId>();
            
            for (Object o : results)
            {
                Object[] result = (Object[]) o;
                
                // Each row is an Object[] holding id then name, in SELECT order, with the id cast
                // to Long.
                nameIdList.add(new NameId((Long) result[0], (String) result[1]));
            }
                    
            // Rows already arrive ordered by d.name from the database and are then re-sorted with
            // NameId.NAME_COMPARATOR, so the returned order is the comparator's.
            Collections.sort(nameIdList, NameId.NAME_COMPARATOR);
            
            return nameIdList; 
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
        }
    }
    
    /**
     * Looks up the current name of each given id at its latest version, running one query per id
     * and keeping the input order; only the ids of the passed NameIds are read. An empty input
     * gives an empty list.
     */
    public List<NameId> 
        getDefinitionNameIds( String definitionClassName, List<NameId> definitionIds )
        throws ImagingException
    {
        LogPoint lp = logger.entering(this.getClass(), "getDefinitionNameIds");
        EntityManager em = null;
                                        
            try
            {
                em = openEntityManager();
                                
                List<NameId> nameIds = new ArrayList<NameId>();
                
                Object[] result = null;
                      
                // %2$d writes the id into the query text itself, so each id produces its own query
                // string instead of using a bound parameter.
                String queryStringFormat = "SELECT d.id, d.name FROM %1$s d WHERE d.id = %2$d and d.version = (SELECT MAX(d2.version) from %1$s d2 where d2.id = %2$d)";
                                                    
                for( NameId definitionId : definitionIds )
                {
                    String queryString = String.format( queryStringFormat, definitionClassName, definitionId.getId() );
                    
                    Query query = em.createQuery(queryString);
                    
                    // getSingleResult throws NoResultException, a PersistenceException, when an id
                    // has no row; the catch below rewraps it, so one missing id fails the whole
                    // call.
                    result = (Object[])query.getSingleResult();                        
                        
                    nameIds.add(new NameId((Long) result[0], (String) result[1]));
                } 
                                
                return nameIds;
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
            logger.exiting( lp );
        }

    }

    private static String getEntityClassName(Class entityClass)
    {
        // Example: a.b.Definition$Security gives Definition$Security, and a name with no dot is
        // returned whole because lastIndexOf gives -1.
        return entityClass.getName().substring(entityClass.getName().lastIndexOf(".") + 1);
    }

}
