package oracle.imaging.factory;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.SecurityMember;

/**
 * <p>
 * The User Session class describes the security of the current session for the calling
 * user. It contains the user's information, the list of groups, and the list of roles.
 * </p>
 * 
 * 
 * @ingroup factory
 */
public class UserSession
{
    SecurityMember userSecurityMember;
    
    List<SecurityMember> groupSecurityMembers;
    
    List<SecurityMember> roleSecurityMembers;
    
    /**
     * Construct a User Session instance
     * @param user User security member
     * @param groups List of group security members
     * @param roles List of role security members
     */
    public UserSession( SecurityMember user, List<SecurityMember> groups,
    		List<SecurityMember> roles )
    {
    	// Null group or role lists become empty lists, so callers can iterate them without null
    	// checks.
    	userSecurityMember = user;
    	if( groups ==  null) {
    		groups = new ArrayList<SecurityMember>();
    	}
        groupSecurityMembers = groups;
        if( roles ==  null) {
        	roles = new ArrayList<SecurityMember>();
        }
        roleSecurityMembers = roles;
    }

    /**
     * Get the user security member
     * @return user security member 
     */
    public SecurityMember getUser()
    {
        return userSecurityMember;
    }
    
    /**
     * Get the group security member list
     * @return group security member list 
     */
    public List<SecurityMember> getGroups()
    {
        return groupSecurityMembers;
    }

    /**
     * Get the role security member list
     * @return role security member list 
     */
    public List<SecurityMember> getRoles()
    {
        return roleSecurityMembers;
    }
    
    /**
     * Normalize the Guids if from an external authentication to Imaging that provides bytes - this ensures uniform GUIDS for lookup.
     */
    public void normalizeGuids() {
    	//The group GUIDs are only normalized if the user's GUID needed normalizing.
    	if (! normalizeGuid(userSecurityMember)) return;
        for(SecurityMember smGroup: groupSecurityMembers)  {
            normalizeGuid(smGroup);
        }        
    }
    
    /**
     * Converts a GUID written as escaped bytes (starting with a backslash) into a plain hex string.
     * @param sm security member whose GUID is converted
     * @return false if the GUID does not start with a backslash and was left unchanged
     */
    public boolean normalizeGuid(SecurityMember sm) {
    	
    	// Expects escaped-byte text of at least 48 characters, one byte per three characters, with
    	// hex digits at offsets 1, 4, 7 and so on. A shorter GUID makes substring throw.
    	if (!sm.getGuid().startsWith("\\")) return false;
        String origGUID = sm.getGuid();
        
        StringBuilder newGUID = new StringBuilder();
        // The first four bytes are written in reverse order (bytes at offsets 10, 7, 4, 1). The
        // next two pairs are each swapped (16 before 13, 22 before 19), and the last eight bytes
        // keep their order. The result is 32 hex characters with no backslashes.
        newGUID.append(origGUID.substring(10,12));
        newGUID.append(origGUID.substring(7,9));
        newGUID.append(origGUID.substring(4,6));
        newGUID.append(origGUID.substring(1,3));
        newGUID.append(origGUID.substring(16,18));
        newGUID.append(origGUID.substring(13,15));
        newGUID.append(origGUID.substring(22,24));
        newGUID.append(origGUID.substring(19,21));
        newGUID.append(origGUID.substring(25,27));
        newGUID.append(origGUID.substring(28,30));
        newGUID.append(origGUID.substring(31,33));
        newGUID.append(origGUID.substring(34,36));
        newGUID.append(origGUID.substring(37,39));
        newGUID.append(origGUID.substring(40,42));
        newGUID.append(origGUID.substring(43,45));
        newGUID.append(origGUID.substring(46,48));
           
        //Now set it back into the SecurityMember instance
        sm.setGuid(newGUID.toString());
        return true;
    }

}
