// Stand-in for the content server client library (RIDC): the identity a request runs as.
package oracle.stellent.ridc;

/**
 * The user (and optional password) a service request is sent as.
 */
public class IdcContext {

    private final String user;
    private final String password;

    public IdcContext(String user) {
        this(user, null);
    }

    public IdcContext(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
