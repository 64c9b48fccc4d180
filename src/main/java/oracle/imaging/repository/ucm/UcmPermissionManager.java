/*
 * Reads document permissions from the repository and turns them into BasePermissions flags. Both
 * getDocumentPermissions overloads and getDocumentSecurity pass eight boolean flags in a fixed
 * order to setPermissions, which maps each flag to one BasePermissions.Permission. Service calls
 * use the connection details given at construction. The per-user lookup runs as the session user
 * and tenant, while the security listing is built as an admin request. A failed per-user lookup is
 * logged and swallowed, whereas a failed security listing is converted and thrown.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmPermissionManager
{
  /**
   * Shared by every UcmRequest this class builds; the constructor stores the reference as given.
   */
  private Connection.Details connectionDetails = null;
  
  public UcmPermissionManager(Connection.Details connectionDetails)
  {
    this.connectionDetails = connectionDetails;
  }
  
  /**
   * <p>
   * Calls the IPM_APPLICATION_DOC_PERMISSIONS service in order to
   * retrieve the document permissions of the current user.
   * </p>
   */
  Document.Permissions getDocumentPermissions(ApplicationContext contextData) throws ImagingException
  {
    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId", contextData.get("REPOSITORY_APP_ID"));
            
    String userName = SessionContext.getUser().getName();
    String userTenant = SessionContext.getUser().getTenantName();
     
    // Runs as the session user and tenant, so the returned flags describe the current user's
    // rights.
    final UcmRequest request = new UcmRequest(this.connectionDetails, userName, userTenant, "IPM_APPLICATION_DOC_PERMISSIONS", serviceParams );
    // Built with false before the call, so if the call fails the catch below leaves it as built
    // and it is still returned.
    Document.Permissions permissions = new Document.Permissions(false);
    try
    {
      UcmResponse response = request.makeServiceCall();
      // Each flag missing from the response's local data defaults to false; the eight values must
      // stay in setPermissions' parameter order.
      setPermissions(permissions, response.getLocalDataValueAsBoolean("IpmRead", false), response.getLocalDataValueAsBoolean("IpmWrite", false), 
                    response.getLocalDataValueAsBoolean("IpmDelete", false), response.getLocalDataValueAsBoolean("IpmAdmin", false), 
                    response.getLocalDataValueAsBoolean("IpmStandard", false), response.getLocalDataValueAsBoolean("IpmRestricted", false), 
                    response.getLocalDataValueAsBoolean("IpmHidden", false), response.getLocalDataValueAsBoolean("IpmLockAdmin", false));
      
    } catch (ServiceException e)
    {
      // The failure is logged and not rethrown, so the caller receives the permissions object
      // without any flags taken from the response.
      ExceptionHandler.logAndIgnoreException(e);
    }
    return permissions;
  }
  
  /**
   * Builds permissions from a row already fetched elsewhere, reading the same Ipm-prefixed columns
   * with false for any missing one, and makes no service call.
   */
  Document.Permissions getDocumentPermissions(DataObject row)
  {
    Document.Permissions permissions = new Document.Permissions(false);
    setPermissions(permissions, row.getBoolean("IpmRead", false), row.getBoolean("IpmWrite", false), 
                  row.getBoolean("IpmDelete", false), row.getBoolean("IpmAdmin", false),
                  row.getBoolean("IpmStandard", false), row.getBoolean("IpmRestricted", false), 
                  row.getBoolean("IpmHidden", false), row.getBoolean("IpmLockAdmin", false));
    return permissions;
    
  }
  
  List<Application.DocumentSecurity> getDocumentSecurity( ApplicationContext contextData) throws ImagingException
  {
    Map<String, String> serviceParams = UcmRequest.createServiceParams();
    serviceParams.put("ipmAppId", contextData.get("REPOSITORY_APP_ID"));
    UcmRequest request = UcmRequest.createRequestForAdmin(this.connectionDetails, "IPM_APPLICATION_DOC_SECURITY",
                                                          serviceParams );
    List<Application.DocumentSecurity> security = new ArrayList<Application.DocumentSecurity>();
    try
    {
      UcmResponse response = request.makeServiceCall();
      DataResultSet drset = response.getDataResultSet("IpmDocumentSecurity");      
      // A response without the IpmDocumentSecurity result set yields an empty list rather than an
      // error.
      if (drset != null)
      {
        String name;
        for (DataObject row : drset.getRows())
        {
          name = (String)row.get("group");
          // The name always comes from the group column, but the member type is ROLE when
          // IpmSecurityManager reports OPSS mode and GROUP otherwise.
          SecurityMember.Type securityMemeberType = SecurityMember.Type.GROUP;
          if (IpmSecurityManager.isOPSSMode())
          	securityMemeberType = SecurityMember.Type.ROLE;
          
          Application.DocumentSecurity securityItem = new Application.DocumentSecurity( new SecurityMember(name, securityMemeberType), false);
          // These rows use lowercase column names rather than the Ipm-prefixed keys, and the flags
          // are written into the item's own permissions object.
          setPermissions(securityItem.getPermissions(), row.getBoolean("read", false), row.getBoolean("write", false), 
                        row.getBoolean("delete", false), row.getBoolean("admin", false), row.getBoolean("standard", false), 
                        row.getBoolean("restricted", false), row.getBoolean("hidden", false), row.getBoolean("lockAdmin", false));
          security.add( securityItem);
        }
      }
      return security;
    } catch (ServiceException e)
    {
      // Unlike the per-user lookup, a failure here reaches the caller.
      throw UcmErrors.convertRepositoryError(e);
    }
  }
  
  /**
   * Maps read to VIEW, write to WRITE, delete to DELETE, admin to GRANTACCESS, standard,
   * restricted and hidden to the three ANNOTATE permissions, and lockAdmin to LOCK_ADMINISTRATOR.
   */
  private void setPermissions(BasePermissions permissions, boolean ucmRead, boolean ucmWrite, boolean ucmDelete, boolean ucmAdmin,
                              boolean ucmStandard, boolean ucmRestricted, boolean ucmHidden, boolean ucmLockAdmin) 
  {
    permissions.setPermission(BasePermissions.Permission.VIEW, ucmRead);
    permissions.setPermission(BasePermissions.Permission.WRITE, ucmWrite);
    permissions.setPermission(BasePermissions.Permission.DELETE, ucmDelete);  
    permissions.setPermission(BasePermissions.Permission.GRANTACCESS, ucmAdmin); 
    permissions.setPermission(BasePermissions.Permission.ANNOTATE_STANDARD, ucmStandard);
    permissions.setPermission(BasePermissions.Permission.ANNOTATE_RESTRICTED, ucmRestricted);
    permissions.setPermission(BasePermissions.Permission.ANNOTATE_HIDDEN, ucmHidden);    
    permissions.setPermission(BasePermissions.Permission.LOCK_ADMINISTRATOR, ucmLockAdmin); 
  }
}
