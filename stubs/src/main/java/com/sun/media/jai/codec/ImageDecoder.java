// Stand-in for the imaging codec library's multi-page image decoder, on a javax.imageio reader.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageDecoder {

    private final String formatName;
    private final SeekableStream src;
    private ImageReader reader;

    ImageDecoder(String formatName, SeekableStream src) {
        this.formatName = formatName;
        this.src = src;
    }

    private ImageReader reader() throws IOException {
        if (null == reader) {
            src.seek(0);
            ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(src.readAllBytes()));
            reader = ImageIO.getImageReadersByFormatName(formatName).next();
            reader.setInput(iis);
        }
        return reader;
    }

    public int getNumPages() throws IOException {
        return reader().getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        return reader().read(page);
    }
}
