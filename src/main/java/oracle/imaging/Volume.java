/*
 * Serializable, JAXB-mapped description of a repository storage volume: its name, description,
 * media type, media name and media group. With field access all five fields marshal, even though
 * only the name has a getter.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A storage volume of a repository.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Volume implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The schema type name volumeMediaType gives this nested enum its own name in the XML schema.
     */
    @XmlType(name = "volumeMediaType")
    public enum MediaType {
        FILE,
        DATABASE,
        HITACHI
    }

    private String name;
    private String description;
    private MediaType mediaType;
    private String mediaName;
    private String mediaGroup;

    public Volume() {
    }

    public Volume(String name, String description, MediaType mediaType, String mediaName, String mediaGroup) {
        this.name = name;
        this.description = description;
        this.mediaType = mediaType;
        this.mediaName = mediaName;
        this.mediaGroup = mediaGroup;
    }

    public String getName() {
        return name;
    }
}
