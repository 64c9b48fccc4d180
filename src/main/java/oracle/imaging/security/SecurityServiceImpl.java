/*
 * Web-service front end for identity searches and system-area security settings. Each operation is
 * bracketed by enterServiceOperation and exitServiceOperation from BaseServiceImpl, with the exit
 * in finally so timing is logged even when an exception escapes. User, group and role searches go
 * to the IdentityManager singleton. System security reads, writes and permission checks go through
 * one SystemManager. Reading or writing an area's security list first requires administrator
 * permission on that area.
 */
package oracle.imaging.security;

import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

public class SecurityServiceImpl extends BaseServiceImpl implements SecurityService
{
    /**
     * One SystemManager per service instance, shared by the three system-security operations.
     */
    private SystemManager manager = new SystemManager();

    /**
     * Built either from a web-service request context or from session data already in hand; both
     * go to BaseServiceImpl.
     */
    public  SecurityServiceImpl(WebServiceContext wsContext)
    {
        super(wsContext);
    }

    public SecurityServiceImpl(SessionData sessionData)
    {
        super(sessionData);
    }

    public List<SecurityMember> findUsers(String userFilter) throws ImagingException
    {

        TimingLogPoint logPoint = enterServiceOperation("findUsers");
        try
        {
            IdentityManager idManager = IdentityManager.getInstance();

            // The filter is passed unchanged; how it matches is decided by IdentityManager.
            return idManager.findUserMembers(userFilter);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    public List<SecurityMember> findGroups(String groupFilter) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("findGroups");
        try
        {
            IdentityManager idManager = IdentityManager.getInstance();

            return idManager.findGroupMembers(groupFilter);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    public List<SecurityMember> findRoles(String roleFilter) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("findRoles");
        try
        {
            IdentityManager idManager = IdentityManager.getInstance();

            // Roles are looked up as application roles through findAppRoleMembers.
            return idManager.findAppRoleMembers(roleFilter);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }


    @Override
    public void setSystemSecurity(SystemSecurity.SystemArea systemArea, List<SystemSecurity> systemSecurityList)
            throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("setSystemSecurity");
        try
        {
            // The caller must hold Administrator on this area; otherwise TCM-06002 is thrown
            // before anything is written.
            if(!manager.getPermissions(systemArea).getAdministrator())
            {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
            }

            manager.setSecurity(systemArea,systemSecurityList, true);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    @Override
    public List<SystemSecurity> getSystemSecurity(SystemSecurity.SystemArea systemArea) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("getSystemSecurity");
        try
        {
            // The same administrator check guards reads, so non-administrators cannot list an
            // area's security entries.
            if(!manager.getPermissions(systemArea).getAdministrator())
            {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
            }
            return manager.getSecurity(systemArea);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    public SystemSecurity.Permissions getSystemPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("getSystemPermissions");
        try
        {
            // No administrator check here, unlike the two methods above.
            return manager.getPermissions(systemArea);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

}
