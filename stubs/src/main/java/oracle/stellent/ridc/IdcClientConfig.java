// Stand-in for the content server client library (RIDC): settings of a client.
package oracle.stellent.ridc;

/**
 * Settings shared by every client: the socket timeout in milliseconds (0 waits forever).
 */
public class IdcClientConfig {

    private int socketTimeout = 60000;

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
