// Stand-in for the annotation library's validation error.
package oracle.external.annots;

public class AnnotValidateException extends Exception {

    public AnnotValidateException(String message) {
        super(message);
    }
}
