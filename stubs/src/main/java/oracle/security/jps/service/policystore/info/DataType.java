// Stand-in for the policy store's attribute data types.
package oracle.security.jps.service.policystore.info;

public interface DataType
{
}
