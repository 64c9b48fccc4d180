package oracle.imaging.factory;

import oracle.imaging.UserToken;

/**
 * <p>
 * The TestUserToken is used to create a session for only a Test implementation of the API.
 * A login with this token uses the given user name as is, without an authentication authority.
 * <b> THIS SHOULD NOT BE USED BY EXTERNAL COMPONENTS.
 * USE ONLY AS DIRECTED BY TEST COMPONENTS. </b>
 * </p>
 * 
 * @ingroup factory
 */
public class TestUserToken extends UserToken
{
    /**
     * Create a user token with the specified username and password
     * @param userName - username to use
     * @param password - password to use
     */
	public TestUserToken (String userName, String password)
	{
		// User name and password are stored only; the in-process factory reads only the user name,
		// and the password is not checked.
		super.setUserName(userName);
		super.setPassword(password);
	}
}
