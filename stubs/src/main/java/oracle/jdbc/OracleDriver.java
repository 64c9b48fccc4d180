// Stand-in for the database maker's JDBC driver: hands thin-driver URLs on to the H2 TCP server.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts jdbc:oracle:thin:@host:port/sid and jdbc:oracle:thin:@host:port:sid and connects to
 * database "sid" of the H2 TCP server on that host and port, in H2's Oracle compatibility mode.
 * User and password are handed on as given.
 */
public class OracleDriver implements Driver
{
  private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+):(\\d+)[/:](\\w+)");

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final Driver h2 = new org.h2.Driver();

  public Connection connect(String url, Properties info) throws SQLException
  {
    Matcher m = url == null ? null : URL.matcher(url);
    if (m == null || !m.matches())
      return null;
    // Unlike the real driver, which connects to an Oracle Database server, this one opens an H2
    // database in Oracle mode.
    return h2.connect("jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3) + ";MODE=Oracle", info);
  }

  public boolean acceptsURL(String url)
  {
    return url != null && URL.matcher(url).matches();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info.getProperty("user")),
        new DriverPropertyInfo("password", null) };
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
