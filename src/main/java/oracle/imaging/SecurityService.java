/*
 * Declares identity lookups that return users, groups or roles matching a filter string. It also
 * reads and replaces the SystemSecurity items of a system area and returns the caller's
 * permissions on that area.
 */
package oracle.imaging;

import java.util.List;

/**
 * Finds security members and manages system security.
 */
public interface SecurityService {
	List<SecurityMember> findUsers(String userFilter) throws ImagingException;

	List<SecurityMember> findGroups(String groupFilter) throws ImagingException;

	List<SecurityMember> findRoles(String roleFilter) throws ImagingException;

	void setSystemSecurity(SystemSecurity.SystemArea systemArea, List<SystemSecurity> systemSecurityList)
			throws ImagingException;

	List<SystemSecurity> getSystemSecurity(SystemSecurity.SystemArea systemArea) throws ImagingException;

	SystemSecurity.Permissions getSystemPermissions(SystemSecurity.SystemArea systemArea) throws ImagingException;
}
