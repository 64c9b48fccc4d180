package oracle.imaging.factory;

import oracle.imaging.UserToken;

/**
 * <p>
 * The AgentUserToken is used to create a session for the Inbound Agent to use for logins to Imaging. A login with
 * this token runs as the agent service user.
 * </p>
 * 
 * @ingroup factory
 */
public class AgentUserToken extends UserToken
{

}
