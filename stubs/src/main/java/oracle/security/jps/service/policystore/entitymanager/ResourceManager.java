// Stand-in for the policy store's resource manager.
package oracle.security.jps.service.policystore.entitymanager;

import java.util.List;

import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.AttributeEntry;
import oracle.security.jps.service.policystore.info.DataType;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public interface ResourceManager
{
    /**
     * @throws oracle.security.jps.service.policystore.PolicyObjectNotFoundException if there is no such resource
     */
    ResourceEntry getResource(String resourceTypeName, String name) throws PolicyStoreException;

    ResourceEntry createResource(String name, String displayName, String description, ResourceTypeEntry type,
                                 List<? extends AttributeEntry<? extends DataType>> attributes) throws PolicyStoreException;

    /**
     * Stores the display name and description of the resource.
     */
    void modifyResource(ResourceEntry resource) throws PolicyStoreException;

    /**
     * @param cascade true to revoke the grants on the resource too; false refuses to delete a
     *                resource that has grants
     */
    void deleteResource(String resourceTypeName, String name, boolean cascade) throws PolicyStoreException;
}
