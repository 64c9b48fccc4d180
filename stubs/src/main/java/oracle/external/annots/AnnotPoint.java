// Stand-in for the annotation library's point in page coordinates.
package oracle.external.annots;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotPoint {

    @XmlAttribute
    private float x;
    @XmlAttribute
    private float y;

    AnnotPoint() {
    }

    public AnnotPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean equals(Object o) {
        return (o instanceof AnnotPoint) && ((AnnotPoint)o).x == x && ((AnnotPoint)o).y == y;
    }

    public int hashCode() {
        return Float.hashCode(x) * 31 + Float.hashCode(y);
    }
}
