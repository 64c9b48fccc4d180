package oracle.imaging;

import java.io.Serializable;

/**
 * The credentials handed to ServicesFactory.login. Subclasses decide how the
 * user is found (agent, test, WLST or principal tokens).
 */
public class UserToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;

	/**
	 * Both fields start null; a token carries only what its setters were given.
	 */
	public UserToken() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
