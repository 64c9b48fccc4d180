/*
 * Keeps each application's document security as one resource of a single shared document resource
 * type in the JPS application policy store. Reading the security collects the grant entries on
 * that resource into a sorted list, creating the resource type and resource on first access.
 * Deleting removes the internal records first and then the resource. Resource names come from the
 * application id, and display text comes from the application name and its document security
 * group. Policy access goes through the PolicyManager and IdentityManager singletons and a
 * ResourceUtil.
 */
package oracle.imaging.security.opss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.security.internal.InternalDocumentSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

/**
 * Security provider implementation for managing document security using OPSS.
 *
 */
public class OpssDocumentSecurityProvider implements DocumentSecurityProvider
{
  /** logger */
  protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

  protected ResourceUtil resourceUtil = new ResourceUtil();

  /**
   * The name, display name and description of the document resource type are computed once when
   * the class loads and are shared by every application's resource.
   */
  static String DOCUMENT_RESOURCE_TYPE_NAME = ResourceConstants.DocumentResourceType.formatName();

  static String DOCUMENT_RESOURCE_TYPE_DISPLAYNAME = ResourceConstants.DocumentResourceType.formatDisplayName();

  static String DOCUMENT_RESOURCE_TYPE_DESCRIPTION = ResourceConstants.DocumentResourceType.formatDescription();

  /**
   * Handles the internal part of deletion; reset drops it together with the instance.
   */
  private InternalDocumentSecurityProvider internalDocSecProvider = new InternalDocumentSecurityProvider();
  
  /** singleton instance */
  private static OpssDocumentSecurityProvider _instance;

  /**
   * Get a singleton instance of this class.
   * @return
   */
  public static OpssDocumentSecurityProvider getInstance()
  {
    // Locks on the class object so that concurrent first calls create exactly one instance; reset
    // takes the same lock.
    synchronized (OpssDocumentSecurityProvider.class)
    {
      if (_instance == null)
      {
        _instance = new OpssDocumentSecurityProvider();
      }
      return _instance;
    }
  }

  private OpssDocumentSecurityProvider()
  {
  }
  
  /**
   * Clears the shared instance and its internal provider so that the next getInstance builds new
   * ones.
   */
  public static void reset()
  {
    synchronized (OpssDocumentSecurityProvider.class)
    {
      if (_instance != null)
      {    
        _instance.internalDocSecProvider = null;
        _instance = null;
      }
    }    
  }

  // *************************************************************************
  // * Methods from interface
  // *************************************************************************

  /**
   * @see oracle.imaging.security.DocumentSecurityProvider#getDocumentSecurity(Application)
   */
  @Override
  public List<Application.DocumentSecurity> getDocumentSecurity(Application application) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDocumentSecurity");
    try
    {
      List<Application.DocumentSecurity> documentSecurity = new ArrayList<Application.DocumentSecurity>();

      // autoCreate is true, so the first read for an application creates its resource and returns
      // an empty list.
      ResourceEntry resource = getDocumentResourceEntry(application, true);
      List<GrantEntry> grantEntries = PolicyManager.getInstance().getGrantEntries(resource);
      for (GrantEntry grantEntry : grantEntries)
      {
        // Grants to more than one principal, or to a principal of unrecognised type, are skipped
        // without logging.
        if (grantEntry.getGranteeEntry().getPrincipalEntries().size() == 1)
        {
          PrincipalEntry principalEntry = grantEntry.getGranteeEntry().getPrincipalEntries().get(0);
          SecurityMember.Type type = IdentityManager.getInstance().getSecurityMemberType(principalEntry);

          if (type != null)
          {
            SecurityMember securityMember = new SecurityMember(principalEntry.getName(), type);

            Application.DocumentSecurity definitionSecurityItem =
              new Application.DocumentSecurity(securityMember,
                                   PolicyManager.getInstance().createDocumentPermissions(grantEntry.getPermissionEntries()));

            // Each item passes through Document.getIpmManagedDocSecurity, and the list holds that
            // result rather than the item built here.
            documentSecurity.add(Document.getIpmManagedDocSecurity(definitionSecurityItem));
          }
        }
      }

      // Sorts by the natural order of DocumentSecurity, independent of the order of the policy
      // store.
      Collections.sort(documentSecurity);

      return documentSecurity;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * @see oracle.imaging.security.DocumentSecurityProvider#deleteDocumentSecurity
   */
  @Override
  public void deleteDocumentSecurity(Application application) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteDocumentSecurity");
    try
    {
      // The internal records are removed before the resource; if that step throws, the resource is
      // kept.
      internalDocSecProvider.deleteDocumentSecurity(application);
      deleteDocumentResource(application);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  private void deleteDocumentResource(Application application) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteDocumentResource");
    try
    {
      PolicyManager.getInstance().deleteResource(DOCUMENT_RESOURCE_TYPE_NAME, getDocumentResourceName(application), true);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Looks up the application's document resource and creates it when autoCreate is true; when
   * autoCreate is false, a missing resource becomes an ImagingException.
   */
  private ResourceEntry getDocumentResourceEntry(Application application, boolean autoCreate) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDocumentResourceEntry");
    try
    {
      ResourceTypeEntry resourceTypeEntry = getDocumentResourceTypeEntry(autoCreate);
      ResourceEntry resourceEntry = null;
      try
      {
        resourceEntry =
        resourceUtil.privilegedGetResource(resourceTypeEntry.getName(), getDocumentResourceName(application),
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
        // Any other policy-store failure is wrapped whether or not autoCreate is set.
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }

      // not found, create it
      if (resourceEntry == null)
      {
        String name = getDocumentResourceName(application);
        // The security group is read only to label a newly created resource; an existing resource
        // keeps its stored text.
        String appDocSecGroup = getSecurityGroup(application);

        String displayName =
        ResourceConstants.DocumentResource.formatDisplayName(application.getName(), appDocSecGroup);

        String description =
          ResourceConstants.DocumentResource.formatDescription(application.getName(), appDocSecGroup);

        resourceEntry =
          resourceUtil.privilegedCreateResourceEntry(name, displayName, description,
                                                     resourceTypeEntry, PolicyManager.getInstance().getAppPolicy());
      }

      return resourceEntry;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Looks up or creates the single document resource type used by all applications; only the
   * not-found case is caught here.
   */
  private ResourceTypeEntry getDocumentResourceTypeEntry(boolean autoCreate) throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDocumentResourceTypeEntry");
    try
    {
      ResourceTypeEntry resourceTypeEntry = null;
      try
      {
        resourceTypeEntry = resourceUtil.privilegedGetResourceType(DOCUMENT_RESOURCE_TYPE_NAME,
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
        resourceTypeEntry =
          resourceUtil.privilegedCreateResourceTypeEntry(DOCUMENT_RESOURCE_TYPE_NAME,
                                        DOCUMENT_RESOURCE_TYPE_DISPLAYNAME,
                                        DOCUMENT_RESOURCE_TYPE_DESCRIPTION,
                                        ResourceConstants.DocumentResourceType.getActions(),
                                        PolicyManager.getInstance().getAppPolicy());
      }

      return resourceTypeEntry;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }
  // *************************************************
  // Resource Utilities
  // *************************************************

  private String getDocumentResourceName(long applicationId)
  {
    // The resource name depends only on the application id; for example, id 5 is formatted from
    // the string "5".
    return ResourceConstants.DocumentResource.formatName(Long.toString(applicationId));
  }

  private String getDocumentResourceName(Application application)
  {
    return getDocumentResourceName(application.getId());
  }


  private String getSecurityGroup(Application application) throws ImagingException
  {
    DefinitionManager defMan  = new DefinitionManager(Application.class);
    ApplicationContext applicationContext = defMan.getApplicationContextData(application);
    String appDocSecGroup = null;

    // Falls back to the literal "UNKNOWN" when the application has no context data; otherwise uses
    // the IpmSecurityGroupAppDocuments entry.
    if (applicationContext == null)
    {
      appDocSecGroup = "UNKNOWN";
    }
    else
    {
      appDocSecGroup = applicationContext.get("IpmSecurityGroupAppDocuments");
    }

    return appDocSecGroup;
  }
}
