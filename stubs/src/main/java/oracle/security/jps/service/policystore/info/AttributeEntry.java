// Stand-in for the policy store's resource attribute (the store here keeps no attributes).
package oracle.security.jps.service.policystore.info;

public interface AttributeEntry<T extends DataType>
{
}
