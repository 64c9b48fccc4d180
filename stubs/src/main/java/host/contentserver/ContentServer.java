// Stands in for the content server: listens on loopback and answers the services the program calls.
package host.contentserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.protocol.intradoc.IntradocClient;

/**
 * A content server on 127.0.0.1 that speaks the wire format of {@link IntradocClient}: one request
 * per connection, the service named by the local value IdcService, run as the user of the
 * request's User header (trusted, as the program's own server is). Services run one at a time on
 * the {@link Store} kept in its folder; an answer with a negative StatusCode reports a refusal.
 */
public class ContentServer {

    private static final Logger logger = Logger.getLogger(ContentServer.class.getName());

    /** A service: reads the request, fills the answer, or throws Refusal. */
    interface Service {
        void run(Request request, Answer answer) throws Exception;
    }

    /** A refusal of a service: a negative status code and its message. */
    static class Refusal extends Exception {
        final int code;
        final Map<String, String> locals = new HashMap<String, String>();

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }

        Refusal with(String name, String value) {
            locals.put(name, value);
            return this;
        }
    }

    /** A request: the user it runs as, its local values and result sets, its files. */
    static class Request {
        final String user;
        final DataBinder binder;
        final Map<String, File> files = new LinkedHashMap<String, File>();
        final Map<String, String> fileNames = new HashMap<String, String>();

        Request(String user, DataBinder binder) {
            this.user = user;
            this.binder = binder;
        }

        String get(String name) {
            String value = binder.getLocal(name);
            return value == null ? "" : value;
        }

        /** The value, refused with -50 when it is missing. */
        String need(String name) throws Refusal {
            String value = get(name);
            if (value.isEmpty()) {
                throw new Refusal(-50, "The parameter '" + name + "' is missing.");
            }
            return value;
        }

        List<DataObject> rows(String resultSet) {
            DataResultSet rs = binder.getResultSet(resultSet);
            return rs == null ? new ArrayList<DataObject>() : rs.getRows();
        }

        /** The program's own service users may do anything. */
        boolean isServiceUser() {
            return "IPM_SystemServiceUser".equals(user) || "IPM_AgentServiceUser".equals(user);
        }
    }

    /** An answer: a binder, or a file. */
    static class Answer {
        final DataBinder binder = new DataFactory().createDataBinder();
        File file;
        String fileName;

        void put(String name, String value) {
            binder.putLocal(name, value);
        }

        /** Adds a result set of the given fields ("name" or "name:TYPE" or "name:DECIMAL:scale"). */
        DataResultSet resultSet(String name, String... fields) {
            List<DataResultSet.Field> list = new ArrayList<DataResultSet.Field>();
            for (String field : fields) {
                list.add(field(field));
            }
            return resultSet(name, list);
        }

        DataResultSet resultSet(String name, List<DataResultSet.Field> fields) {
            DataResultSet rs = new DataFactory().createResultSet();
            rs.setFields(fields);
            binder.addResultSet(name, rs);
            return rs;
        }

        static DataResultSet.Field field(String spec) {
            String[] parts = spec.split(":");
            return new DataResultSet.Field(parts[0], parts.length > 1 ? DataResultSet.Field.Type.valueOf(parts[1])
                                                                      : DataResultSet.Field.Type.STRING,
                                           parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        }

        static void addRow(DataResultSet rs, Map<String, String> values) {
            DataObject row = new DataObjectImpl();
            for (DataResultSet.Field field : rs.getFields()) {
                String value = values.get(field.getName());
                row.put(field.getName(), value == null ? "" : value);
            }
            rs.addRow(row);
        }

        static void addRow(DataResultSet rs, String... values) {
            DataObject row = new DataObjectImpl();
            for (int i = 0; i < values.length; i++) {
                row.put(rs.getFields().get(i).getName(), values[i] == null ? "" : values[i]);
            }
            rs.addRow(row);
        }
    }

    private final int port;
    private final Store store;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private ServerSocket listener;
    private ExecutorService workers;

    /**
     * @param port the loopback port to listen on
     * @param folder where the server keeps its index and files
     * @param usersFile the identity store it shares with the program (name=GUID:password:groups)
     */
    public ContentServer(int port, File folder, File usersFile) throws IOException {
        this.port = port;
        this.store = new Store(folder, usersFile);
        new SystemServices(store).register(services);
        new ApplicationServices(store).register(services);
        new DocumentServices(store).register(services);
    }

    public synchronized void start() throws IOException {
        // Binds only the loopback address and accepts every connection that reaches it, unlike the
        // real content server, which listens on its configured address and port and admits socket
        // clients only from the hosts its address filter allows.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        Thread accept = new Thread(this::accept, "content-server-accept");
        accept.setDaemon(true);
        accept.start();
        logger.info("Content server listening on 127.0.0.1:" + port + ", data " + store.folder);
    }

    public synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            logger.warning("Closing the content server: " + e);
        }
        if (workers != null) {
            workers.shutdownNow();
        }
        listener = null;
        workers = null;
    }

    private void accept() {
        ServerSocket socket = listener;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    logger.warning("Content server accept: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        List<File> received = new ArrayList<File>();
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if (!IntradocClient.REQUEST_LINE.equals(readLine(in))) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            List<String[]> fileHeaders = new ArrayList<String[]>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equals("File")) {
                    fileHeaders.add(value.split(" ", 3));
                } else {
                    headers.put(name, value);
                }
            }
            byte[] binderBytes = in.readNBytes(Integer.parseInt(headers.get("Binder-Length")));
            DataBinder binder = new HdaBinderSerializer("UTF-8", new DataFactory())
                .parseBinder(new StringReader(new String(binderBytes, StandardCharsets.UTF_8)));
            Request request = new Request(headers.get("User"), binder);
            for (String[] file : fileHeaders) {
                File copy = File.createTempFile("ucm-in", ".dat", store.uploads);
                received.add(copy);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copy(in, out, Long.parseLong(file[1]));
                }
                request.files.put(file[0], copy);
                request.fileNames.put(file[0], file.length > 2 ? file[2] : "");
            }
            write(connection.getOutputStream(), run(request));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Content server request failed", e);
        } finally {
            for (File file : received) {
                file.delete();
            }
        }
    }

    /** Runs the request's service, one at a time: a refusal or a failure becomes an error answer. */
    private Answer run(Request request) {
        String name = request.get("IdcService");
        Answer answer = new Answer();
        Service service = services.get(name);
        // Every service runs while holding the lock on the store, so requests are served strictly
        // one after another; the real content server serves requests concurrently. A failure
        // reloads the store, so none of that service's changes are kept.
        synchronized (store) {
            try {
                if (service == null) {
                    throw new Refusal(-1, "The service is not known.");
                }
                service.run(request, answer);
                store.save();
                answer.put("StatusCode", "0");
            } catch (Exception e) {
                store.reload();
                Refusal refusal = e instanceof Refusal ? (Refusal)e : new Refusal(-1, String.valueOf(e));
                if (!(e instanceof Refusal)) {
                    logger.log(Level.WARNING, "Content server service " + name + " failed", e);
                }
                answer = new Answer();
                answer.put("StatusCode", String.valueOf(refusal.code));
                answer.put("StatusMessage", "Unable to execute service " + name + ". " + refusal.getMessage());
                refusal.locals.forEach(answer::put);
            }
        }
        return answer;
    }

    private static void write(OutputStream out, Answer answer) throws IOException {
        StringBuilder head = new StringBuilder(IntradocClient.RESPONSE_LINE).append('\n');
        byte[] body = null;
        if (answer.file == null) {
            StringWriter text = new StringWriter();
            new HdaBinderSerializer("UTF-8", new DataFactory()).serializeBinder(text, answer.binder);
            body = text.toString().getBytes(StandardCharsets.UTF_8);
            head.append("Response-Type: BINDER\nContent-Length: ").append(body.length).append('\n');
        } else {
            head.append("Response-Type: STREAM\nContent-Length: ").append(answer.file.length())
                .append("\nContent-Disposition: attachment; filename=\"").append(answer.fileName).append("\"\n");
        }
        out.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        } else {
            Files.copy(answer.file.toPath(), out);
        }
        out.flush();
    }

    static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int n = in.read(buffer, 0, (int)Math.min(buffer.length, length));
            if (n < 0) {
                throw new IOException("Request ends inside a file");
            }
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    /** Appends the file to the target (creating it). */
    static void append(File file, File target) throws IOException {
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target, true)) {
            in.transferTo(out);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed inside the request header");
            }
            line.write(b);
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
