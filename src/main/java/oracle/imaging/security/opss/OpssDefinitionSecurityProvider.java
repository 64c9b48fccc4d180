/*
 * Maps imaging definitions onto resources in the JPS application policy store and answers which
 * definitions the current user may list, see or change. Each definition becomes one resource whose
 * name is built from the definition type name and id, under a resource type shared by all
 * definitions of that type. Both the resource and its type are created on demand the first time
 * they are read with autoCreate set. Security lists are read from, and written back as, grant
 * entries through the PolicyManager and IdentityManager singletons. Unsecured listing, name
 * lookups and deletion of the internal records go to an InternalDefinitionSecurityProvider held by
 * the single shared instance.
 */
package oracle.imaging.security.opss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.internal.InternalDefinitionSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

/**
 * Security provider implementation for managing definition security using OPSS.
 *
 */
class OpssDefinitionSecurityProvider implements DefinitionSecurityProvider
{
  /** logger */
  protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);
  /**
   * Performs the privileged reads and creations of resource and resource type entries, and the
   * modification of resource entries, against the application policy.
   */
  protected ResourceUtil resourceUtil = new ResourceUtil();

  /**
   * Supplies definition name/id lists and the internal part of deletion; reset clears it along
   * with the instance, so the next getInstance builds a fresh one.
   */
  private InternalDefinitionSecurityProvider internalDefSecProvider =
    new InternalDefinitionSecurityProvider();
  
  /** singleton instance */
  private static OpssDefinitionSecurityProvider _instance;

  /**
   * Get a singleton instance of this class.
   * @return
   */
  public static OpssDefinitionSecurityProvider getInstance()
  {
    // Locks on the class object so that concurrent first calls create exactly one instance; reset
    // takes the same lock, so the two never interleave.
    synchronized (OpssDefinitionSecurityProvider.class)
    {
      if (_instance == null)
      {
        _instance = new OpssDefinitionSecurityProvider();
      }
      return _instance;
    }
  }

  private OpssDefinitionSecurityProvider()
  {
  }
  
  /**
   * Drops the shared instance and its internal provider under the getInstance lock; the next
   * getInstance call then builds both anew.
   */
  public static void reset()
  {
    synchronized (OpssDefinitionSecurityProvider.class)
    {
      if (_instance != null)
      {
        _instance.internalDefSecProvider = null;
        _instance = null;
      }
    }    
  }

  // *************************************************************************
  // * Methods from interface
  // *************************************************************************

  @Override
  public List<NameId> listDefinitions(DefinitionManager.Ability ability, Object abilityFilter,
                                      String defClassName, boolean ignoreSecurity) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "listDefinitions");

    // Stays empty when security applies and the user holds no matching grant, or when the internal
    // call below fails.
    List<NameId> definitionIds = new ArrayList<NameId>(0);

    // ignore security
    if (ignoreSecurity)
    {
      // Unsecured path: the internal provider answers alone and the policy store is not consulted.
      definitionIds = internalDefSecProvider.listDefinitions(ability, abilityFilter, defClassName, ignoreSecurity);
    }
    else
    {
      // Ids of resources of this definition class on which the current user holds an action that
      // satisfies the ability; see getGrantedResourceIds and hasAbility.
      List<NameId> resourceIds = getGrantedResourceIds(ability, defClassName);
      
      // Anything to do?
      if (resourceIds.isEmpty() == false)
      {
        try
        {
          if (abilityFilter == null)
          {
            // Without a filter, the granted ids are resolved to name/id pairs and sorted by name;
            // for example, granted ids 7 and 3 named B and A come back as A, then B.
            definitionIds = internalDefSecProvider.getDefinitionNameIds(defClassName, resourceIds);
            Collections.sort(definitionIds, NameId.NAME_COMPARATOR);
          }
          else
          {
            // With a filter, the internal provider applies it with security ignored, and retainAll
            // then keeps only entries equal to one of the granted NameIds, which were built from
            // ids alone.
            definitionIds = internalDefSecProvider.listDefinitions(ability, abilityFilter, defClassName, true);
            definitionIds.retainAll(resourceIds);
          }
        }
        catch (Throwable t)
        {
          // Failures are only logged, so the caller receives the list as last assigned rather than
          // an exception; it is empty if the internal call itself threw.
          logger.warning(logPoint, t.getMessage());
        }
      }
    }
    return definitionIds;
  }

  /**
   * @see DefinitionSecurityProvider#getDefinitionSecurity
   */
  @Override
  public void getDefinitionSecurity(Definition definition) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDefinitionSecurity");
    try
    {
      List<Definition.Security> definitionSecurity = new ArrayList<Definition.Security>();

      // autoCreate is true, so reading the security of a definition that has no resource yet
      // creates its resource type and resource as a side effect, and the loop then finds no
      // grants.
      ResourceEntry resource = getDefinitionResourceEntry(definition, true);
      List<GrantEntry> grantEntries = PolicyManager.getInstance().getGrantEntries(resource);
      for (GrantEntry grantEntry : grantEntries)
      {
        // Only a grant to exactly one principal can be turned into a SecurityMember; a grant to
        // several principals is logged and skipped.
        if (grantEntry.getGranteeEntry().getPrincipalEntries().size() == 1)
        {
          PrincipalEntry principalEntry = grantEntry.getGranteeEntry().getPrincipalEntries().get(0);

          // A null type means the identity manager did not recognise the principal, so the grant
          // is dropped with a warning instead of failing the whole read.
          SecurityMember.Type type = IdentityManager.getInstance().getSecurityMemberType(principalEntry);

          if (type != null)
          {
            SecurityMember securityMember = new SecurityMember(principalEntry.getName(), type);

            Definition.Security definitionSecurityItem =
              new Definition.Security(securityMember,
                           PolicyManager.getInstance().createDefinitionPermissions(grantEntry.getPermissionEntries()));

            definitionSecurity.add(definitionSecurityItem);
          }
          else
          {
            logger.warning(logPoint, "Ignoring grantEntry for unknown principalEntry type: " + principalEntry);
          }
        }
        else
        {
          logger.warning(logPoint, "Ignoring grantEntry with multiple principalEntries: " + grantEntry);
        }
      }

      // Sorts by the natural order of Definition.Security, so the result does not depend on the
      // order the policy store returns grants in.
      Collections.sort(definitionSecurity);

      // set security
      definition.setSecurity(definitionSecurity);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * @see DefinitionSecurityProvider#updateDefinitionSecurity
   */
  @Override
  public void updateDefinitionSecurity(Definition definition, EntityManager em) throws ImagingException
  {
    // Replaces the stored grants wholesale. The resource's display text is refreshed, every
    // existing grant on the resource is removed, and then one grant per entry of
    // definition.getSecurity() is added, so any member missing from that list loses access.
    LogPoint logPoint = logger.entering(getClass(), "updateDefinitionSecurity");

    try
    {
      // update display name and description for definition resource
      // if changed.
      updateDefinitionResourceInfo(definition);

      // Get definition resource entry
      ResourceEntry resourceEntry = getDefinitionResourceEntry(definition, true);
      // Remove all/any granted permissions
      PolicyManager.getInstance().removeGrants(resourceEntry, false);

      // Fetched once and reused for every grant in the loop.
      ApplicationPolicy appPolicy = PolicyManager.getInstance().getAppPolicy();

      for (Definition.Security definitionSecurity : definition.getSecurity())
      {
        // Turns the member of each security entry into the principal that receives the grant.
        PrincipalEntry principalEntry = IdentityManager.getInstance().getPrincipalEntry(definitionSecurity);

        List<PermissionEntry> permissionEntries =
          PolicyManager.getInstance().createPermissionEntries(getDefinitionResourceTypeName(definition),
                                                              getDefinitionResourceName(definition),
                                                              definitionSecurity.getPermissions());

        // A JpsException from any grant leaves the grants made so far in place and is rethrown
        // below as an ImagingException in the user's locale.
        PolicyManager.getInstance().privilegedGrant(appPolicy, principalEntry, permissionEntries);
      }
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * @see DefinitionSecurityProvider#deleteDefinitionSecurity
   */
  @Override
  public void deleteDefinitionSecurity(Definition definition, EntityManager em) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteDefinitionSecurity");
    try
    {
      // The internal records are removed first and the policy-store resource second; if the
      // internal step throws, the resource is left untouched.
      internalDefSecProvider.deleteDefinitionSecurity(definition, em);
      deleteDefinitionResource(definition);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * @see DefinitionSecurityProvider#loadDefinitionPermissions
   */
  @Override
  public void loadDefinitionPermissions(Definition definition, EntityManager em) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "loadDefinitionPermissions");
    try
    {
      Definition.Permissions definitionPermissions = new Definition.Permissions();
      //check if user is admin for this definition, if so all of this users
      //permissions should be true to allow client access
      SystemManager systemManager = new SystemManager();
      // An administrator of the definition's security area gets every permission set to true
      // without any per-permission policy check.
      boolean Administrator = systemManager.getPermissions(definition.getDefinitionSecurityArea()).getAdministrator();

      if(Administrator)
      {
        definitionPermissions.setAll(true);
      }
      else
      {
        // Otherwise each permission key is checked on its own. A permission is built on this
        // definition's resource with the key's property name as the action, and the current user's
        // hasPermission answer is stored under that key.
        for (BasePermissions.Permission key : definitionPermissions.getKeys())
        {
          PermissionEntry entry = InfoFactory.newPermissionEntry(getDefinitionResourceTypeName(definition),
                                                                 ResourceConstants.RESOURCE_PERM_CLASS,
                                                                 getDefinitionResourceName(definition),
                                                                 key.getPropName());

          definitionPermissions.setPermission(key,
                                              PolicyManager.getInstance().hasPermission(entry.getPermission()));
        }
      }
      //set on definition
      definition.setPermissions(definitionPermissions);
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  // ********************************************************************
  // * Definition Resource methods
  // ********************************************************************

  /**
   * Get the resource entry representing a definition.
   *
   * @param definition
   * @param autoCreate
   * @return
   * @throws ImagingException
   */
  protected ResourceEntry getDefinitionResourceEntry(Definition definition, boolean autoCreate) throws ImagingException
  {
    // Looks up the definition's resource under its resource type, which is looked up or created
    // first. When autoCreate is true, a missing resource is created with a display name and
    // description built from the definition type name and definition name. Otherwise a missing
    // resource becomes an ImagingException.
    LogPoint logPoint = logger.entering(getClass(), "getDefinitionResourceEntry");

    try
    {
      ResourceTypeEntry resourceTypeEntry = getDefinitionResourceTypeEntry(definition, autoCreate);

      ResourceEntry resourceEntry = null;
      try
      {
        resourceEntry =
        resourceUtil.privilegedGetResource(resourceTypeEntry.getName(), getDefinitionResourceName(definition),
                                PolicyManager.getInstance().getAppPolicy());
      }
      catch (PolicyObjectNotFoundException e)
      {
        // A not-found result with autoCreate set leaves resourceEntry null, so the creation branch
        // below runs.
        if(!autoCreate)
        {
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
      }
      catch (PolicyStoreException e)
      {
        // Any other policy-store failure is wrapped regardless of autoCreate.
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }

      // not found, create it
      if (resourceEntry == null)
      {
        String name = getDefinitionResourceName(definition);
        String displayName = ResourceConstants.DefinitionResource.formatDisplayName(definition.getDefinitionTypeName(),
                                                                                    definition.getName());

        String description = ResourceConstants.DefinitionResource.formatDescription(definition.getDefinitionTypeName(),
                                                                                    definition.getName());

        resourceEntry = resourceUtil.privilegedCreateResourceEntry(name, displayName, description,
                                                                   resourceTypeEntry,
                                                                   PolicyManager.getInstance().getAppPolicy());

      }

      return resourceEntry;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }
  
  /**
   * Looks up the resource type named after the definition's type and creates it with that type's
   * action list when it is missing and autoCreate is true; only the not-found case is caught here.
   */
  public ResourceTypeEntry
    getDefinitionResourceTypeEntry(Definition definition, boolean autoCreate) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDefinitionResourceTypeEntry");
    try
    {
      ResourceTypeEntry resourceTypeEntry = null;
      try
      {
        resourceTypeEntry =
          resourceUtil.privilegedGetResourceType(getDefinitionResourceTypeName(definition),
                                PolicyManager.getInstance().getAppPolicy().getResourceTypeManager());
      }
      catch (PolicyObjectNotFoundException e)
      {
        if(!autoCreate)
        {
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
      }

      if (resourceTypeEntry == null)
      {
        // The same name drives the formatted display name and description, so each definition type
        // gets its own labelled resource type.
        String name = getDefinitionResourceTypeName(definition);
        resourceTypeEntry =
          resourceUtil.privilegedCreateResourceTypeEntry(name,
                                        ResourceConstants.DefinitionResourceType.formatDisplayName(name),
                                        ResourceConstants.DefinitionResourceType.formatDescription(name),
                                        ResourceConstants.DefinitionResourceType.getActions(),
                                        PolicyManager.getInstance().getAppPolicy());
      }

      return resourceTypeEntry;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Delete the resource entry representing a definition
   * @param definition
   * @throws ImagingException
   */
  protected void deleteDefinitionResource(Definition definition) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteDefinitionResource");
    try
    {
      // Removes the definition's resource, addressed by the same type and resource names used to
      // create it.
      PolicyManager.getInstance().deleteResource(getDefinitionResourceTypeName(definition),
                                                 getDefinitionResourceName(definition), true);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Update the definition resource entry with the definition name and description
   * if they change.
   *
   * @param definition
   * @throws ImagingException
   */
  protected void updateDefinitionResourceInfo(Definition definition) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "updateDefinitionResourceInfo");
    try
    {
      // get definition resource entry
      ResourceEntry resourceEntry = getDefinitionResourceEntry(definition, true);

      // build current names of display name and description
      String displayName = ResourceConstants.DefinitionResource.formatDisplayName(definition.getDefinitionTypeName(),
                                                                                  definition.getName());

      String description = ResourceConstants.DefinitionResource.formatDescription(definition.getDefinitionTypeName(),
                                                                                  definition.getName());
      // The store is written only when the display name or description differs from the stored
      // one, for example after the definition is renamed.
      boolean changed = false;
      // update the display name if changed
      if (displayName.equals(resourceEntry.getDisplayName()) == false)
      {
        resourceEntry.setDisplayName(displayName);
        changed = true;
      }
      // update the description if changed
      if (description.equals(resourceEntry.getDescription()) == false)
      {
        resourceEntry.setDescription(description);
        changed = true;
      }

      // apply changes
      if (changed)
      {
        resourceUtil.modifyResource(resourceEntry, PolicyManager.getInstance().getAppPolicy());
      }

    }
    catch (Throwable e)
    {
      // Every failure, checked or unchecked, is rethrown as an ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Get the list of definition (resource) ids that the current user
   * has been granted access to.
   * @param ability
   * @return
   * @throws ImagingException
   */
  protected List<NameId> getGrantedResourceIds(DefinitionManager.Ability ability, String defClassName) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "updateDocumentResourceInfo");

    try
    {
      List<NameId> nameIds = new ArrayList<NameId>();

      // Contains every resource, of every type, on which the current user holds grants; the loop
      // below filters them by type and action.
      Set<ResourceActionsEntry> resourceActionsEntries = PolicyManager.getInstance().getCurrentUserGrantedResources();
      // Nothing to do?
      if (resourceActionsEntries.isEmpty() == false)
      {
        for (ResourceActionsEntry resourceActionsEntry : resourceActionsEntries)
        {
          // For document-security abilities, the type to match is the document resource type
          // rather than the passed class name; this check does not depend on the entry, so it
          // gives the same answer on every pass.
          if (ability.getAbilityClass() == Application.DocumentSecurity.class)
          {
            defClassName = ResourceConstants.DocumentResourceType.formatName();
          }
          ResourceEntry resourceEntry = resourceActionsEntry.getResourceEntry();
          // Only resources of the wanted type are considered.
          if (resourceEntry.getResourceTypeName().equals(defClassName))
          {
            for (String action : resourceActionsEntry.getActions())
            {
              // One satisfying action is enough; the break stops a resource from being added once
              // for each of several matching actions.
              if (hasAbility(ability, action))
              {
                // The definition id is derived from the resource name through
                // ResourceConstants.getDefinitionId.
                nameIds.add(new NameId(ResourceConstants.getDefinitionId(resourceEntry.getName())));
                break;
              }
            }
          }
        }
      }

      return nameIds;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * MANAGE is satisfied by a modify, delete or grant-document action. An ability that carries a
   * property value is satisfied only by the view action. Any other ability needs an action equal
   * to its own property. For example, MANAGE with DELETE's property returns true, while MANAGE
   * with VIEW's property returns false.
   */
  protected boolean hasAbility(DefinitionManager.Ability ability, String action)
  {
    if (ability.equals(DefinitionManager.Ability.MANAGE))
    {
      if (action.equals(DefinitionManager.Ability.MODIFY.getAbilityProperty()) ||
          action.equals(DefinitionManager.Ability.DELETE.getAbilityProperty()) ||
          action.equals(DefinitionManager.Ability.GRANTDOCUMENT.getAbilityProperty()))
      {
        return true;
      }
    }
    else
    {
      if (ability.getPropertyValue() != null)
      {
        if (action.equals(DefinitionManager.Ability.VIEW.getAbilityProperty()))
        {
          return true;
        }
      }
      else
      {
        if (ability.getAbilityProperty().equals(action))
        {
          return true;
        }
      }
    }
    return false;
  }

  // *************************************************
  // Resource Utilities
  // *************************************************
  protected String getDefinitionResourceName(String definitionTypeName, long definitionId)
  {
    // Id 42 is passed to formatName as the string "42" together with the type name, so each
    // definition of a type gets a distinct resource name.
    return ResourceConstants.DefinitionResource.formatName(definitionTypeName, Long.toString(definitionId));
  }

  protected String getDefinitionResourceName(Definition definition)
  {
    return getDefinitionResourceName(definition.getDefinitionTypeName(), definition.getId());
  }

  protected String getDefinitionResourceTypeName(Definition definition)
  {
    // All definitions of one type share this resource type name.
    return ResourceConstants.DefinitionResourceType.formatName(definition.getDefinitionTypeName());
  }

}
