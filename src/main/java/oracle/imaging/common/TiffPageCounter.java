package oracle.imaging.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the pages of a TIFF file by walking its chain of image file directories, one per page.
 */
public class TiffPageCounter {

    /**
     * Reads the stream to its end and counts the pages. The stream is not closed.
     *
     * @throws BadTiffHeaderException when the content is not a TIFF file, or its directory chain
     *         loops or points outside the file
     * @throws IOException when the stream cannot be read
     */
    public static int countPages(InputStream tiffStream) throws BadTiffHeaderException, IOException {
        byte[] data = tiffStream.readAllBytes();
        if (data.length < 8) {
            throw new BadTiffHeaderException("Content too short for a TIFF header: " + data.length + " bytes");
        }
        boolean bigEndian;
        // "II" means little-endian and "MM" big-endian; bytes 2-3 hold 42 in that order.
        if ('I' == data[0] && 'I' == data[1] && 42 == data[2] && 0 == data[3]) {
            bigEndian = false;
        } else if ('M' == data[0] && 'M' == data[1] && 0 == data[2] && 42 == data[3]) {
            bigEndian = true;
        } else {
            throw new BadTiffHeaderException("Not a TIFF header");
        }
        int pages = 0;
        Set<Long> visited = new HashSet<Long>();
        // Bytes 4-7 hold the first directory's offset; a next offset of 0 ends the chain.
        long offset = read(data, 4, 4, bigEndian);
        while (0 != offset) {
            // Without this, a directory seen before would count pages forever.
            if (!visited.add(offset)) {
                throw new BadTiffHeaderException("TIFF directory chain loops at offset " + offset);
            }
            if (offset + 2 > data.length) {
                throw new BadTiffHeaderException("TIFF directory offset " + offset + " lies outside the file");
            }
            long entries = read(data, offset, 2, bigEndian);
            // A directory is a 2-byte count, 12 bytes per entry, then a 4-byte next offset; e.g.
            // 10 entries at offset 8 put it at 130, needing 134 bytes.
            long next = offset + 2 + 12 * entries;
            if (next + 4 > data.length) {
                // A cut-short directory is reported as EOFException, not BadTiffHeaderException.
                throw new EOFException("TIFF directory at offset " + offset + " is cut short");
            }
            offset = read(data, next, 4, bigEndian);
            pages++;
        }
        return pages;
    }

    private static long read(byte[] data, long at, int size, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Little-endian reads the bytes last to first, so 08 00 00 00 gives 8.
            long b = data[(int)at + (bigEndian ? i : size - 1 - i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
