// Stand-in for the annotation library's page rotation, clockwise in degrees.
package oracle.external.annots;

public class RotationAnnot extends ImagingBaseAnnot {

    private int rotation;

    RotationAnnot() {
    }

    public RotationAnnot(int rotation) {
        this.rotation = rotation;
    }

    public AnnotType getAnnnotType() {
        return AnnotType.ROTATION;
    }

    public void validate() throws AnnotValidateException {
        super.validate();
        if (rotation % 90 != 0) {
            throw new AnnotValidateException("ROTATION annotation " + getUniqueId() + ": rotation must be a multiple of 90 degrees");
        }
    }

    public int getRotation() {
        return rotation;
    }
}
