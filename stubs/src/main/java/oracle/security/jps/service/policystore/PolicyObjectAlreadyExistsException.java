// Stand-in for the policy store's "object exists already" exception.
package oracle.security.jps.service.policystore;

public class PolicyObjectAlreadyExistsException extends PolicyStoreException
{
    public PolicyObjectAlreadyExistsException(String message)
    {
        super(message);
    }
}
