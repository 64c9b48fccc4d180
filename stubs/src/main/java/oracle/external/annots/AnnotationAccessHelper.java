// Stand-in for the annotation library's access to an annotation's read-only flag.
package oracle.external.annots;

public final class AnnotationAccessHelper {

    private AnnotationAccessHelper() {
    }

    public static void setReadOnlyFlag(ImagingBaseAnnot annot) {
        annot.setReadOnly(true);
    }

    public static void clearReadOnlyFlag(ImagingBaseAnnot annot) {
        annot.setReadOnly(false);
    }
}
