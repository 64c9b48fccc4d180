// Stand-in for the policy store's resource-type manager.
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.AttributeEntry;
import oracle.security.jps.service.policystore.info.DataType;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public interface ResourceTypeManager
{
    /**
     * @throws oracle.security.jps.service.policystore.PolicyObjectNotFoundException if there is no such type
     */
    ResourceTypeEntry getResourceType(String name) throws PolicyStoreException;

    ResourceTypeEntry createResourceType(String name, String displayName, String description, List<String> actions,
                                         List<? extends AttributeEntry<? extends DataType>> attributes,
                                         String delimiter, String permissionClassName) throws PolicyStoreException;
}
