package oracle.imaging;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import host.ApplicationServer;

import oracle.imaging.factory.AgentUserToken;

import weblogic.security.Security;
import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * The program started once for the tests that share it, on a new $DOMAIN_HOME: the users of
 * USERS, admin as the administrator (autoinit.cfg), and the file-system connection "Local"
 * seeded by IpmSystemInit in its own JVM, as the README shows.
 */
public class TestHost
{
  /** name -> GUID:password:groups, as the users file holds them */
  public static final Map<String, String> USERS = Map.of(
      "admin", "6A1F0C2B7D3E4F5A8B9C0D1E2F3A4B5C:welcome1:Administrators",
      "alice", "1B2C3D4E5F60718293A4B5C6D7E8F901:alice1:Engineering,Readers",
      "bob", "0A9B8C7D6E5F40312E2D3C4B5A697887:bob1:Sales,Readers");

  /**
   * One program shared by every test in the JVM; start and shutdown guard it with the class lock.
   */
  private static ApplicationServer server;

  public static File domain()
  {
    // DOMAIN_HOME must be set; when it is not, getenv gives null and the File constructor throws
    // NullPointerException.
    return new File(System.getenv("DOMAIN_HOME"));
  }

  /** Starts the shared program unless it runs. */
  public static synchronized ApplicationServer start() throws Exception
  {
    if (server != null)
      return server;
    prepareDomain("IPM_ADMIN=admin\n");
    // Each port is asked for as "0"; the ports actually used are read back through getSetting, as
    // seed does for db.port.
    server = ApplicationServer.start(freePorts());
    // Seeding comes after start because IpmSystemInit needs the database port the running server
    // chose.
    seed(server, "fsr://" + new File(domain(), "fsr").getAbsolutePath() + "?name=Local");
    return server;
  }

  /** Host settings with free ports for the database, the document URLs and the content server. */
  public static Properties freePorts()
  {
    Properties settings = new Properties();
    for (String key : new String[] { "db.port", "http.port", "ucm.port" })
      settings.setProperty(key, "0");
    return settings;
  }

  /** Empties $DOMAIN_HOME, makes the folder of "Local" and writes the users file and the given autoinit.cfg. */
  public static void prepareDomain(String autoinit) throws Exception
  {
    File domain = domain();
    if (domain.exists())
      try (Stream<Path> paths = Files.walk(domain.toPath()))
      {
        // Reverse order deletes children before their directories, which must be empty to go.
        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    new File(domain, "ipm/config").mkdirs();
    new File(domain, "fsr").mkdirs(); // the folder of "Local", made as its administrator would
    StringBuilder users = new StringBuilder();
    // One line per user, name=GUID:password:groups; Map.of gives no fixed order, so line order may
    // vary.
    USERS.forEach((name, entry) -> users.append(name).append('=').append(entry).append('\n'));
    Files.writeString(new File(domain, "users.properties").toPath(), users);
    Files.writeString(new File(domain, "ipm/config/autoinit.cfg").toPath(), autoinit);
  }

  /** Stops the shared program (a test that starts its own calls this first). */
  public static synchronized void shutdown()
  {
    if (server != null)
      server.stop();
    server = null;
  }

  /** Runs IpmSystemInit in its own JVM against the server's database, IPM_REPOS = the given URIs. */
  public static void seed(ApplicationServer server, String repositories) throws Exception
  {
    // Same java and class path as the tests; user.home points at the domain.
    ProcessBuilder init = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                             "-Duser.home=" + domain(), "-cp", System.getProperty("java.class.path"),
                                             "oracle.imaging.init.IpmSystemInit")
      .redirectErrorStream(true).redirectOutput(new File(domain(), "init.log"));
    // Given as host:port:name, the port being the one the running server reports.
    init.environment().put("IPM_DS", "127.0.0.1:" + server.getSetting("db.port") + ":ipm");
    init.environment().put("IPM_SCHEMA_NAME", "ipm");
    init.environment().put("IPM_SCHEMA_PWD", "ipm");
    init.environment().put("IPM_ADMIN", "admin");
    init.environment().put("IPM_REPOS", repositories);
    // Output and errors both go to init.log; any non-zero exit fails the seeding.
    if (init.start().waitFor() != 0)
      throw new IllegalStateException("IpmSystemInit failed, see " + new File(domain(), "init.log"));
  }

  /** The services of the agent user. */
  public static ServicesFactory agent() throws Exception
  {
    start();
    return ServicesFactory.login(new AgentUserToken(), Locale.US);
  }

  /** The subject a user of USERS signs in with: the user and one principal per group. */
  public static Subject subject(String name)
  {
    // Fields are GUID, password and comma-separated groups, so alice gets Engineering and Readers;
    // the password is not used here.
    String[] entry = USERS.get(name).split(":");
    Subject subject = new Subject();
    subject.getPrincipals().add(new WLSUserImpl(name, entry[0]));
    for (String group : entry[2].split(","))
      subject.getPrincipals().add(new WLSGroupImpl(group));
    return subject;
  }

  /** The services of a user of USERS, signed in as the application server would run the call. */
  public static ServicesFactory login(String name) throws Exception
  {
    start();
    // UserToken carries no name; the user is the subject that runAs puts in effect.
    return Security.runAs(subject(name),
                          (PrivilegedExceptionAction<ServicesFactory>)() -> ServicesFactory.login(new UserToken(), Locale.US));
  }
}
