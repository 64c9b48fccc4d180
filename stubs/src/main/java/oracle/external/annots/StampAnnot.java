// Stand-in for the annotation library's stamp: a named stamp placed on a point.
package oracle.external.annots;

public class StampAnnot extends ImagingBaseAnnot {

    /** Turns of the stamp, clockwise. */
    public enum StampRotationStops {
        ZERO(0), NINETY(90), ONE_EIGHTY(180), TWO_SEVENTY(270);

        private final int degrees;

        StampRotationStops(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }

        /** @throws IllegalArgumentException for an angle other than 0, 90, 180 or 270 */
        public static StampRotationStops valueOf(int degrees) {
            for (StampRotationStops stop : values()) {
                if (stop.degrees == degrees) {
                    return stop;
                }
            }
            throw new IllegalArgumentException("No stamp rotation of " + degrees + " degrees");
        }
    }

    /** The stamps; each is drawn as its name. */
    public enum StampType {
        APPROVED, REJECTED, RECEIVED, REVIEWED, CONFIDENTIAL, DRAFT, FAXED, PAID
    }

    private AnnotPoint placementPoint;
    private StampRotationStops rotation = StampRotationStops.ZERO;
    private StampType stampType;

    public AnnotType getAnnnotType() {
        return AnnotType.STAMP;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        require(placementPoint, "placement point");
        require(rotation, "rotation");
        require(stampType, "stamp type");
    }

    public AnnotPoint getPlacementPoint() { return placementPoint; }
    public void setPlacementPoint(AnnotPoint placementPoint) { this.placementPoint = placementPoint; }
    public StampRotationStops getRotation() { return rotation; }
    public void setRotation(StampRotationStops rotation) { this.rotation = rotation; }
    public StampType getStampType() { return stampType; }
    public void setStampType(StampType stampType) { this.stampType = stampType; }
}
