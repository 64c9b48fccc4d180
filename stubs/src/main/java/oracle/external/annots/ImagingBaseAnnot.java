// Stand-in for the annotation library's base annotation: identity, page, security, audit fields, color and opacity.
package oracle.external.annots;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Subclasses are bound to XML by their fields. Two annotations are equal when they are of the
 * same kind and all their fields are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingBaseAnnot {

    /** Kinds of annotation. */
    public enum AnnotType {
        REDACT, HIGHLIGHT, LINE, TEXT, NOTE, STAMP, ROTATION
    }

    private String uniqueId;
    private int pageNumber = 1;
    /** STANDARD, RESTRICTED or HIDDEN. */
    private String securitySetting = "STANDARD";
    private boolean readOnly;
    private String createdBy;
    private String createDate;
    private String modifiedBy;
    private String modifiedDate;
    private String color;
    /** Percent, 0 (invisible) to 100 (opaque). */
    private int opacity = 100;

    public abstract AnnotType getAnnnotType();

    /**
     * Checks the annotation's content.
     *
     * @throws AnnotValidateException naming the first fault found
     */
    public void validate() throws AnnotValidateException {
        if (pageNumber < 1) {
            throw new AnnotValidateException(describe() + ": page number must be 1 or more");
        }
        if (!"STANDARD".equals(securitySetting) && !"RESTRICTED".equals(securitySetting) && !"HIDDEN".equals(securitySetting)) {
            throw new AnnotValidateException(describe() + ": security setting must be STANDARD, RESTRICTED or HIDDEN");
        }
        if (opacity < 0 || opacity > 100) {
            throw new AnnotValidateException(describe() + ": opacity must be 0 to 100");
        }
    }

    protected void require(Object value, String name) throws AnnotValidateException {
        if (null == value) {
            throw new AnnotValidateException(describe() + ": " + name + " is missing");
        }
    }

    private String describe() {
        return getAnnnotType() + " annotation " + (null == uniqueId ? "(new)" : uniqueId);
    }

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public int getPageNumber() { return pageNumber; }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }
    public String getSecuritySetting() { return securitySetting; }
    public void setSecuritySetting(String securitySetting) { this.securitySetting = securitySetting; }
    public boolean isReadOnly() { return readOnly; }
    void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
    public void setModifiedBy(String modifiedBy) { this.modifiedBy = modifiedBy; }
    public void setModifiedDate(String modifiedDate) { this.modifiedDate = modifiedDate; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getOpacity() { return opacity; }
    public void setOpacity(int opacity) { this.opacity = opacity; }

    private List<Object> fieldValues() {
        List<Object> values = new ArrayList<Object>();
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        values.add(f.get(this));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    public boolean equals(Object o) {
        return (o != null) && (o.getClass() == getClass()) && ((ImagingBaseAnnot)o).fieldValues().equals(fieldValues());
    }

    public int hashCode() {
        return fieldValues().hashCode();
    }
}
