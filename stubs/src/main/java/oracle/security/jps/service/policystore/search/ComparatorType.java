// Stand-in for the policy store's search comparators.
package oracle.security.jps.service.policystore.search;

public enum ComparatorType
{
    EQUALITY
}
