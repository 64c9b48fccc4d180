/*
 * Root of the newer annotation XML: a version attribute and repeated page elements, each read into
 * a Page in document order.
 */
package oracle.imaging.rendering.nextgenannot;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Annotations of a document in the newer format, grouped by page.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

    @XmlAttribute
    protected String version;

    /**
     * Starts as an empty list, so getPage is never null on a Document built by its constructor.
     */
    @XmlElement(name = "page")
    protected List<Page> page = new ArrayList<Page>();

    public String getVersion() {
        return version;
    }

    public List<Page> getPage() {
        return page;
    }
}
