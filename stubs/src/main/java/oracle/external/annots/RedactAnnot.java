// Stand-in for the annotation library's redaction: an opaque box between two corners.
package oracle.external.annots;

public class RedactAnnot extends ImagingBaseAnnot {

    private AnnotPoint startPoint;
    private AnnotPoint endPoint;

    public AnnotType getAnnnotType() {
        return AnnotType.REDACT;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        require(startPoint, "start point");
        require(endPoint, "end point");
    }

    public AnnotPoint getStartPoint() { return startPoint; }
    public void setStartPoint(AnnotPoint startPoint) { this.startPoint = startPoint; }
    public AnnotPoint getEndPoint() { return endPoint; }
    public void setEndPoint(AnnotPoint endPoint) { this.endPoint = endPoint; }
}
