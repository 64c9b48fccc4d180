// Stand-in for the imaging I/O tools' TIFF write parameters, accepted by the JDK TIFF writer.
package com.sun.media.imageio.plugins.tiff;

import java.util.Locale;

import javax.imageio.ImageWriteParam;

public class TIFFImageWriteParam extends ImageWriteParam {

    public TIFFImageWriteParam(Locale locale) {
        super(locale);
        // The JDK writer takes a foreign parameter object only when it allows tiling.
        canWriteTiles = true;
        canWriteCompressed = true;
        compressionTypes = new String[] {"CCITT RLE", "CCITT T.4", "CCITT T.6", "LZW", "JPEG", "ZLib", "PackBits", "Deflate"};
    }
}
