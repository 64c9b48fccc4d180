// Stand-in for the imaging library's image handler factory.
package oracle.ord.im.client.service;

import com.sun.media.jai.codec.SeekableStream;

public class ImageHandlerFactory {

    /**
     * Reads the image header from the stream. The stream is left open for the caller.
     */
    public static ImageHandler getImageHandler(SeekableStream source) throws ImageHandlerException {
        return new ImageHandler(source);
    }
}
