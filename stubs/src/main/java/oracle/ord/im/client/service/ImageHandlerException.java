// Stand-in for the imaging library's image handler error; the cause holds the underlying failure.
package oracle.ord.im.client.service;

public class ImageHandlerException extends Exception {

    public ImageHandlerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
