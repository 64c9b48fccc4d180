// Stand-in for the policy store's kinds of backing store.
package oracle.security.jps.service.policystore;

/**
 * XML is a store read as a whole document; FILE is the line file of this stand-in, searched and
 * written entry by entry.
 */
public enum PolicyStoreType
{
    XML,
    FILE
}
