/*
 * Wraps a file stream in a Reader that drops a leading byte order mark. The charset is either the
 * caller's non-empty default or one detected from the file content. The constructor settles the
 * charset first, rewinding the file after detection. It then wraps the stream in a four-byte
 * PushbackInputStream and calls init, which reads up to four bytes and pushes back whatever
 * follows a recognised mark. Only after that does init build the InputStreamReader that read and
 * getEncoding use.
 */
package oracle.imaging.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

import oracle.i18n.lcsd.LCSDetectionReader;

public class CharsetStreamReader extends Reader {
    // UTF-8 BOM marker
    private static final int BOM_SIZE = 4;
    private static final byte UTF8_BOM_0 = (byte)0xEF;
    private static final byte UTF8_BOM_1 = (byte)0xBB;
    private static final byte UTF8_BOM_2 = (byte)0xBF;

    // UTF-16BE BOM
    private static final byte UTF16BE_BOM_0 = (byte)0xFE;
    private static final byte UTF16BE_BOM_1 = (byte)0xFF;

    // UTF-16LE BOM
    private static final byte UTF16LE_BOM_0 = (byte)0xFF;
    /**
     * FF FE starts both UTF-16LE and UTF-32LE, so init checks the next two bytes to tell them
     * apart.
     */
    private static final byte UTF16LE_BOM_1 = (byte)0xFE;

    // UTF-32BE BOM
    private static final byte UTF32BE_BOM_0 = (byte)0x00;
    private static final byte UTF32BE_BOM_1 = (byte)0x00;
    private static final byte UTF32BE_BOM_2 = (byte)0xFE;
    private static final byte UTF32BE_BOM_3 = (byte)0xFF;

    // UTF-32LE BOM
    private static final byte UTF32LE_BOM_0 = (byte)0xFF;
    private static final byte UTF32LE_BOM_1 = (byte)0xFE;
    private static final byte UTF32LE_BOM_2 = (byte)0x00;
    private static final byte UTF32LE_BOM_3 = (byte)0x00;

    /**
     * Holds up to four bytes so that those read past the mark are returned before any others.
     */
    private PushbackInputStream pushbackStream;
    /**
     * Set only from the caller or from detection; the byte order mark never changes it.
     */
    private String fileCharset;
    private InputStreamReader streamReader = null;

    public CharsetStreamReader(FileInputStream in,
                               String defaultCharacterSet) throws IOException {

        // A null or empty default triggers detection; any other name is used as given, and an
        // unknown one fails in init with UnsupportedEncodingException.
        if (null == defaultCharacterSet ||
            0 == defaultCharacterSet.length()) {
            LCSDetectionReader reader = new LCSDetectionReader(in);

            String charset =
                reader.getResult().getJavaCharacterSet();

            reader.close();
            // Detection consumed bytes, so the file is rewound to byte 0 before init reads the
            // first bytes again.
            in.getChannel().position(0);
            this.fileCharset = charset;

        } else {
            this.fileCharset = defaultCharacterSet;
        }

        //push back the consumed four bytes
        this.pushbackStream = new PushbackInputStream(in, BOM_SIZE);

        // Must run last, because it reads from pushbackStream and builds the reader with
        // fileCharset.
        this.init();

    }

    public String getEncoding() {
        if (this.streamReader == null) {
            return null;
        } else {
            // InputStreamReader reports the historical name, which can differ from fileCharset,
            // e.g. UTF8 for UTF-8.
            return this.streamReader.getEncoding();
        }
    }

    //--------------------------------------------------------------------------------
    //  init (constructors helper)
    //--------------------------------------------------------------------------------
    /**
     * Parses the BOM marker if it exists and instantiates the wrapped Reader.
     */
    protected void init() throws IOException {
        /*
       * Read ahead four bytes and check for BOM marks. We need to read
       * the BOM bytes first, push back any parts we don't want
       * consumed, and then instantiate the Reader.
       */
        byte bom[] = new byte[BOM_SIZE];
        //(Try to fill the array, but record the actual count we got)
        int numberOfBytesRead = this.pushbackStream.read(bom, 0, bom.length);
        // read gives -1 on an empty stream and may fill fewer than four slots, leaving the rest 0;
        // with no mark, every byte read is pushed back.
        int skipBytes = numberOfBytesRead;

        if (bom[0] == UTF8_BOM_0 && bom[1] == UTF8_BOM_1 &&
            bom[2] == UTF8_BOM_2) {
            // skipBytes counts the bytes after the mark; e.g. EF BB BF 41 gives 4 - 3 = 1, so only
            // 41 is pushed back.
            skipBytes = numberOfBytesRead - 3;
        } else if (bom[0] == UTF16BE_BOM_0 && bom[1] == UTF16BE_BOM_1) {
            skipBytes = numberOfBytesRead - 2;
        } else if (bom[0] == UTF16LE_BOM_0 && bom[1] == UTF16LE_BOM_1 &&
                   !(numberOfBytesRead == BOM_SIZE &&
                     bom[2] == UTF32LE_BOM_2 && bom[3] == UTF32LE_BOM_3)) {
            // With only three bytes FF FE 00, this branch is taken and the 00 is pushed back.
            skipBytes = numberOfBytesRead - 2;
        } else if (bom[0] == UTF32BE_BOM_0 && bom[1] == UTF32BE_BOM_1 &&
                   bom[2] == UTF32BE_BOM_2 && bom[3] == UTF32BE_BOM_3) {
            skipBytes = numberOfBytesRead - 4;
        } else if (bom[0] == UTF32LE_BOM_0 && bom[1] == UTF32LE_BOM_1 &&
                   bom[2] == UTF32LE_BOM_2 && bom[3] == UTF32LE_BOM_3) {
            skipBytes = numberOfBytesRead - 4;
        }

        // Unreads the tail of bom where the mark ends; 0 (all bytes were mark) or -1 (empty
        // stream) pushes back nothing.
        if (skipBytes > 0) {
            this.pushbackStream.unread(bom, numberOfBytesRead - skipBytes,
                                       skipBytes);
        } else if (skipBytes < -1) {
            this.pushbackStream.unread(bom, 0, 0);
        }

        /*
       *  Instantiate the appropriate Reader to handle the encoding.
       */

        this.streamReader =
                new InputStreamReader(this.pushbackStream, this.fileCharset);
    }

    /**
     * Nulling each field lets close run again harmlessly; afterwards getEncoding returns null.
     */
    public void close() throws IOException {
        if (null != this.pushbackStream) {
            this.pushbackStream.close();
            this.pushbackStream = null;
        }

        if (null != this.streamReader) {
            this.streamReader.close();
            this.streamReader = null;
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return this.streamReader.read(cbuf, off, len);
    }

}
