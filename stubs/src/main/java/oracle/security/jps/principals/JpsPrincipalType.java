// Stand-in for the security platform's principal kinds, as named in policy grants.
package oracle.security.jps.principals;

public enum JpsPrincipalType
{
    JPS_USER,
    JPS_ENTERPRISE_ROLE,
    JPS_APPLICATION_ROLE
}
