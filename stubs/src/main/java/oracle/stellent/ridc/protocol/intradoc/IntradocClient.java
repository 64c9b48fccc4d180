// Stand-in for the content server client library (RIDC): the socket client of the idc:// and idcs:// protocol.
package oracle.stellent.ridc.protocol.intradoc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Sends service requests to a content server over TCP ({@code idc://host:port}) or TLS
 * ({@code idcs://host:port}, key store from {@link IntradocClientConfig}).
 * <p>
 * Wire format. Each request uses its own connection; the server writes one answer and closes it.
 * Header lines are UTF-8 text of the form {@code Name: value}, each ended by a line feed (a
 * carriage return before it is ignored); an empty line ends the header.
 * <pre>
 * Request (client to server):
 *   IDC-REQUEST 1
 *   User: &lt;user name&gt;                      the identity the service runs as (trusted)
 *   Password: &lt;password&gt;                   only when the context carries one
 *   Binder-Length: &lt;n&gt;                     byte length of the binder text below
 *   File: &lt;parameter&gt; &lt;length&gt; &lt;file name&gt;  one line per attached file, in attach order;
 *                                          the file name is the rest of the line
 *   (empty line)
 *   &lt;n bytes: local data and result sets as HDA text, UTF-8, see HdaBinderSerializer&gt;
 *   &lt;the bytes of each file, back to back, in the order of the File lines&gt;
 *
 * Answer (server to client):
 *   IDC-RESPONSE 1
 *   Response-Type: BINDER | STREAM
 *   Content-Length: &lt;n&gt;                     optional; without it the body runs to the end of the connection
 *   &lt;other headers, e.g. Content-Disposition: attachment; filename="scan.tif" for a file&gt;
 *   (empty line)
 *   &lt;body: HDA text, UTF-8, for BINDER; the file's bytes for STREAM&gt;
 * </pre>
 * The service to run is the local value {@code IdcService}; its parameters are the other local
 * values and result sets; dates in values are encoded as {@code DataObjectEncodingUtils} says
 * (locals {@code UserDateFormat} and {@code UserTimeZone} repeat the pattern and zone). A BINDER
 * answer carries {@code StatusCode} (0 or absent = success, negative = failure) and
 * {@code StatusMessage} in its local data, and result sets with typed fields; a negative
 * StatusCode is raised as ServiceException by {@link ServiceResponse#getResponseAsBinder()}.
 * A failure to connect is raised as IdcClientException caused by a ProtocolException caused by
 * the I/O error (ConnectException when refused); a failure during the exchange, a read timeout
 * included, as ProtocolException caused by the I/O error.
 */
public class IntradocClient extends IdcClient {

    public static final String REQUEST_LINE = "IDC-REQUEST 1";
    public static final String RESPONSE_LINE = "IDC-RESPONSE 1";

    private final String host;
    private final int port;
    private final boolean ssl;
    private final IntradocClientConfig config = new IntradocClientConfig();

    public IntradocClient(String host, int port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    @Override
    public IntradocClientConfig getConfig() {
        return config;
    }

    @Override
    public ServiceResponse sendRequest(IdcContext context, DataBinder binder) throws IdcClientException {
        Socket socket = connect();
        try {
            socket.setSoTimeout(config.getSocketTimeout());
            StringWriter text = new StringWriter();
            new HdaBinderSerializer("UTF-8", getDataFactory()).serializeBinder(text, binder);
            byte[] binderBytes = text.toString().getBytes(StandardCharsets.UTF_8);

            StringBuilder head = new StringBuilder(REQUEST_LINE).append('\n');
            head.append("User: ").append(context.getUser()).append('\n');
            if (context.getPassword() != null) {
                head.append("Password: ").append(context.getPassword()).append('\n');
            }
            head.append("Binder-Length: ").append(binderBytes.length).append('\n');
            for (Map.Entry<String, TransferFile> file : binder.getFiles().entrySet()) {
                head.append("File: ").append(file.getKey()).append(' ').append(file.getValue().getContentLength())
                    .append(' ').append(file.getValue().getFileName()).append('\n');
            }
            head.append('\n');

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(binderBytes);
            for (TransferFile file : binder.getFiles().values()) {
                copy(file, out);
            }
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String first = readLine(in);
            if (!RESPONSE_LINE.equals(first)) {
                throw new IOException("Not a content server answer: " + first);
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    throw new IOException("Bad header line in answer: " + line);
                }
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            return new ServiceResponse(socket, in, headers, getDataFactory());
        } catch (IOException e) {
            close(socket);
            throw new ProtocolException(e);
        }
    }

    private Socket connect() throws IdcClientException {
        Socket socket = null;
        try {
            socket = ssl ? sslContext().getSocketFactory().createSocket() : new Socket();
            socket.connect(new InetSocketAddress(host, port), config.getSocketTimeout());
            return socket;
        } catch (IOException e) {
            close(socket);
            throw new IdcClientException("Cannot connect to " + host + ":" + port, new ProtocolException(e));
        }
    }

    private SSLContext sslContext() throws IdcClientException {
        try {
            if (config.getKeystoreFile() == null) {
                return SSLContext.getDefault();
            }
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(config.getKeystoreFile())) {
                store.load(in, chars(config.getKeystorePassword()));
            }
            // Only the configured alias is offered as the client key.
            char[] aliasPassword = chars(config.getKeystoreAliasPassword());
            KeyStore clientKey = KeyStore.getInstance(KeyStore.getDefaultType());
            clientKey.load(null, null);
            String alias = config.getKeystoreAlias();
            if (alias != null && store.isKeyEntry(alias)) {
                clientKey.setKeyEntry(alias, store.getKey(alias, aliasPassword), aliasPassword,
                                      store.getCertificateChain(alias));
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(clientKey, aliasPassword);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new IdcClientException("Cannot set up TLS from key store " + config.getKeystoreFile(), e);
        }
    }

    private static char[] chars(String password) {
        return password == null ? null : password.toCharArray();
    }

    private static void copy(TransferFile file, OutputStream out) throws IOException {
        try (InputStream in = file.getInputStream()) {
            byte[] buffer = new byte[8192];
            long remaining = file.getContentLength();
            while (remaining > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new IOException("File " + file.getFileName() + " is shorter than its length "
                                          + file.getContentLength());
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed inside the answer header");
            }
            line.write(b);
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already failing; the first error is the one reported
        }
    }
}
