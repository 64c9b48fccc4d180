// Stand-in for the web services stack's Base64 encoder, handing on to java.util.Base64.
package oracle.j2ee.ws.saaj.util.mtom;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text on one line.
 */
public class BASE64Encoder
{
  public BASE64Encoder()
  {
  }

  public String encode(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
