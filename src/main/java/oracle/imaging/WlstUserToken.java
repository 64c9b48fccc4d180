package oracle.imaging;

import java.security.Principal;

import javax.security.auth.Subject;

import weblogic.security.Security;

/**
 * This class represents a security principal user token
 */
public class WlstUserToken extends UserToken {
	/**
	 * Constructor
	 */
	public WlstUserToken() {
		super();
		
		String userName=null;
		// get the subject
		Subject subject = Security.getCurrentSubject();

		if (subject != null) {
			// Only the first principal in the subject's set is used. The user name stays null when
			// there is no subject or it has no principals.
			if (subject.getPrincipals().iterator().hasNext()) {
				userName=subject.getPrincipals().iterator().next().getName();
				
			}
		}
		super.setUserName(userName);
	}
}
