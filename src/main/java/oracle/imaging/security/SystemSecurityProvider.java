/*
 * Contract for reading and writing security lists per system area and reporting permissions on an
 * area. It also seeds initial entries for administrator, user and managed-user members, with
 * seeding returning a boolean.
 */
package oracle.imaging.security;

import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;

public interface SystemSecurityProvider
{
    void setSecurity(SystemSecurity.SystemArea systemArea,List<SystemSecurity> securityList) throws ImagingException;
    List<SystemSecurity> getSecurity(SystemSecurity.SystemArea systemArea)throws ImagingException;

    boolean seedSystemSecurityItems(SecurityMember administrators, SecurityMember users, SecurityMember managedUsers) throws ImagingException;

    SystemSecurity.Permissions getPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException;

}
