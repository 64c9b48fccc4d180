// Stand-in for the annotation library's line, with optional arrow heads.
package oracle.external.annots;

public class LineAnnot extends ImagingBaseAnnot {

    /** Ends of the line that carry an arrow head. */
    public enum ArrowType {
        NONE, START, END, BOTH
    }

    private AnnotPoint startPoint;
    private AnnotPoint endPoint;
    private ArrowType arrowType = ArrowType.NONE;
    private int lineWeight = 1;

    public AnnotType getAnnnotType() {
        return AnnotType.LINE;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        require(startPoint, "start point");
        require(endPoint, "end point");
        require(arrowType, "arrow type");
        if (lineWeight < 1) {
            throw new AnnotValidateException("LINE annotation " + getUniqueId() + ": line weight must be 1 or more");
        }
    }

    public AnnotPoint getStartPoint() { return startPoint; }
    public void setStartPoint(AnnotPoint startPoint) { this.startPoint = startPoint; }
    public AnnotPoint getEndPoint() { return endPoint; }
    public void setEndPoint(AnnotPoint endPoint) { this.endPoint = endPoint; }
    public ArrowType getArrowType() { return arrowType; }
    public void setArrowType(ArrowType arrowType) { this.arrowType = arrowType; }
    public int getLineWeight() { return lineWeight; }
    public void setLineWeight(int lineWeight) { this.lineWeight = lineWeight; }
}
