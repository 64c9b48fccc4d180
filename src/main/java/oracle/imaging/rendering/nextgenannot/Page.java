/*
 * Maps one page element of the newer annotation XML: its id and orientation attributes and a mixed
 * list of annotation elements, each read into the PageAnnotation subclass that its element name
 * selects.
 */
package oracle.imaging.rendering.nextgenannot;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * One page (numbered from 1), its orientation in degrees and its annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Page {

    @XmlAttribute
    protected int id;

    @XmlAttribute
    protected int orientation;

    /**
     * The element name chooses the class, e.g. a line element becomes a LineAnnotation; the kinds
     * stay interleaved in document order.
     */
    @XmlElements( {
        @XmlElement(name = "redact", type = RedactAnnotation.class),
        @XmlElement(name = "highlight", type = HighlightAnnotation.class),
        @XmlElement(name = "line", type = LineAnnotation.class),
        @XmlElement(name = "text", type = TextAnnotation.class),
        @XmlElement(name = "stamp", type = StampAnnotation.class),
        @XmlElement(name = "note", type = NoteAnnotation.class) })
    protected List<PageAnnotation> redactOrHighlightOrLine = new ArrayList<PageAnnotation>();

    public int getId() {
        return id;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the field itself, so adding to or removing from the list changes this page.
     */
    public List<PageAnnotation> getRedactOrHighlightOrLine() {
        return redactOrHighlightOrLine;
    }
}
