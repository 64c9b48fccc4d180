// Stand-in for the directory utility's GUID value.
package oracle.ldap.util;

import java.util.UUID;

/**
 * A globally unique id, written as 32 upper-case hex digits.
 */
public class Guid
{
  private final String text;

  private Guid(String text)
  {
    this.text = text;
  }

  /** A new random GUID. */
  public static Guid newInstance()
  {
    return new Guid(UUID.randomUUID().toString().replace("-", "").toUpperCase());
  }

  @Override
  public String toString()
  {
    return text;
  }
}
