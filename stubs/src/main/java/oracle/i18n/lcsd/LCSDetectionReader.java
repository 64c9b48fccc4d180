// Stand-in for the i18n kit's character set detector.
package oracle.i18n.lcsd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Detects the character set of a stream from a sample of its first bytes: a byte order mark
 * names it; otherwise text that is valid UTF-8 is UTF-8 and anything else is taken as
 * windows-1252. The sample is consumed from the stream; the stream itself is never closed here.
 */
public class LCSDetectionReader
{
  private static final int SAMPLE_SIZE = 64 * 1024;

  private final InputStream in;
  private Result result;

  public LCSDetectionReader(InputStream in)
  {
    this.in = in;
  }

  /** Reads the sample on first call and returns the detection result. */
  public Result getResult() throws IOException
  {
    if (result == null)
    {
      byte[] sample = in.readNBytes(SAMPLE_SIZE);
      result = new Result(detect(sample, sample.length < SAMPLE_SIZE));
    }
    return result;
  }

  /** Ends detection; the wrapped stream stays open. */
  public void close()
  {
  }

  private static String detect(byte[] b, boolean complete)
  {
    int n = b.length;
    if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
      return "UTF-8";
    if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF)
      return "UTF-32BE";
    if (n >= 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0)
      return "UTF-32LE";
    if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
      return "UTF-16BE";
    if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
      return "UTF-16LE";
    // Without a byte order mark, only UTF-8 or windows-1252 can come out here. The real detector
    // guesses statistically among many character sets and languages.
    return isUtf8(b, complete) ? "UTF-8" : "windows-1252";
  }

  /**
   * Checks the UTF-8 sequences; a sequence cut off by the end of an incomplete sample is allowed.
   */
  private static boolean isUtf8(byte[] b, boolean complete)
  {
    int i = 0;
    while (i < b.length)
    {
      int c = b[i] & 0xFF;
      int more;
      int min;
      if (c < 0x80)
      {
        i++;
        continue;
      }
      else if (c >= 0xC2 && c <= 0xDF)
      {
        more = 1;
        min = 0x80;
      }
      else if (c >= 0xE0 && c <= 0xEF)
      {
        more = 2;
        min = 0x800;
      }
      else if (c >= 0xF0 && c <= 0xF4)
      {
        more = 3;
        min = 0x10000;
      }
      else
        return false;
      int code = c & (0x3F >> more);
      for (int k = 1; k <= more; k++)
      {
        if (i + k >= b.length)
          return !complete;
        int d = b[i + k] & 0xFF;
        if ((d & 0xC0) != 0x80)
          return false;
        code = (code << 6) | (d & 0x3F);
      }
      if (code < min || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF))
        return false;
      i += more + 1;
    }
    return true;
  }

  /**
   * The outcome of a detection.
   */
  public static class Result
  {
    private final String javaCharacterSet;

    Result(String javaCharacterSet)
    {
      this.javaCharacterSet = javaCharacterSet;
    }

    /** The detected character set, by its Java name. */
    public String getJavaCharacterSet()
    {
      return javaCharacterSet;
    }
  }
}
