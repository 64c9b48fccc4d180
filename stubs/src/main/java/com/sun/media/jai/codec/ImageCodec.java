// Stand-in for the imaging codec library's codec registry, on the javax.imageio readers.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageCodec {

    private final String formatName;

    private ImageCodec(String formatName) {
        this.formatName = formatName;
    }

    /**
     * Names of the decoders that can read the stream (at most one here), empty when none can.
     */
    public static String[] getDecoderNames(SeekableStream src) throws IOException {
        src.seek(0);
        byte[] data = src.readAllBytes();
        src.seek(0);
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                return new String[0];
            }
            return new String[] {readers.next().getFormatName().toLowerCase()};
        }
    }

    public static ImageCodec getCodec(String name) {
        return ImageIO.getImageReadersByFormatName(name).hasNext() ? new ImageCodec(name) : null;
    }

    public String getFormatName() {
        return formatName;
    }

    public static ImageDecoder createImageDecoder(String name, SeekableStream src, Object param) {
        return new ImageDecoder(name, src);
    }
}
