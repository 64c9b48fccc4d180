package oracle.imaging;

import java.security.Principal;

/**
 * This class represents a security principal user token
 */
public class PrincipalUserToken extends UserToken {
	/**
	 * Constructor
	 * @param principal The security principal
	 */
	public PrincipalUserToken(Principal principal) {
		// Throws NullPointerException when principal is null.
		super();
		
		super.setUserName(principal.getName());
	}
	
	/**
	 * Leaves the user name unset.
	 */
	public PrincipalUserToken() {
	}
	
}
