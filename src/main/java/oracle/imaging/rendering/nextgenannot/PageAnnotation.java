/*
 * Base of the newer format's annotation kinds. Because the class is XmlTransient, its fields map
 * as attributes and child elements of each subclass's own element rather than of a type of their
 * own. Scalar settings are attributes, text and note are child elements, and audit events and
 * custom fields are repeated child elements. The subclasses add nothing, so the element name alone
 * tells the kinds apart.
 */
package oracle.imaging.rendering.nextgenannot;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An annotation on a page in the newer format: a box (location and size), colors, text and
 * appearance, audit events and named custom fields. Each kind uses the attributes it needs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class PageAnnotation {

    /** A named value of an annotation kind, e.g. a line's arrowType. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CustomField {
        /**
         * Name and value are attributes of each customField element; neither has a default, so an
         * absent one stays null.
         */
        @XmlAttribute
        protected String name;
        @XmlAttribute
        protected String value;
    }

    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected float locX;
    @XmlAttribute
    protected float locY;
    @XmlAttribute
    protected float width;
    @XmlAttribute
    protected float height;
    /**
     * Read and returned as given; nothing here derives the center from the location and size.
     */
    @XmlAttribute
    protected float centerX;
    @XmlAttribute
    protected float centerY;
    @XmlAttribute
    protected int orientation;
    /** Fraction, 0 (invisible) to 1 (opaque). */
    @XmlAttribute
    protected float opacity = 1f;
    @XmlAttribute
    protected String bgColor;
    @XmlAttribute
    protected String fgColor;
    @XmlAttribute
    protected String borderColor;
    @XmlAttribute
    protected String bgImage;
    @XmlAttribute
    protected String fontName;
    /**
     * An Integer rather than an int, so an absent fontHeight reads as null instead of 0.
     */
    @XmlAttribute
    protected Integer fontHeight;
    /**
     * Attributes absent from the XML keep these field defaults: editable true, permissions
     * STANDARD and opacity 1.
     */
    @XmlAttribute
    protected boolean editable = true;
    @XmlAttribute
    protected PermissionType permissions = PermissionType.STANDARD;
    /**
     * With field access these two map to text and note child elements, not attributes.
     */
    protected String text;
    protected String note;
    @XmlElement(name = "auditEvent")
    protected List<AuditEvent> auditEvent = new ArrayList<AuditEvent>();
    @XmlElement(name = "customField")
    protected List<CustomField> customField = new ArrayList<CustomField>();

    public String getId() { return id; }
    public float getLocX() { return locX; }
    public float getLocY() { return locY; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getCenterX() { return centerX; }
    public float getCenterY() { return centerY; }
    public int getOrientation() { return orientation; }
    public float getOpacity() { return opacity; }
    public String getBgColor() { return bgColor; }
    public String getFgColor() { return fgColor; }
    public String getBorderColor() { return borderColor; }
    public String getBgImage() { return bgImage; }
    public String getFontName() { return fontName; }
    public Integer getFontHeight() { return fontHeight; }
    public boolean isEditable() { return editable; }
    public PermissionType getPermissions() { return permissions; }
    public String getText() { return text; }
    public String getNote() { return note; }
    public List<AuditEvent> getAuditEvent() { return auditEvent; }

    /**
     * @return the value of the named custom field, or null
     */
    public String getCustomField(String name) {
        // Returns the first field whose name matches, so a later duplicate name is never seen; a
        // null name throws NullPointerException.
        for (CustomField field : customField) {
            if (name.equals(field.name)) {
                return field.value;
            }
        }
        return null;
    }
}
