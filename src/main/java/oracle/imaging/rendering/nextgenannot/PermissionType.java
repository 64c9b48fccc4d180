/*
 * Maps the permissions attribute: each constant is written in XML as its lowercase name, which
 * value() also returns, e.g. RESTRICTED as "restricted".
 */
package oracle.imaging.rendering.nextgenannot;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Who may see and change an annotation.
 */
@XmlEnum
public enum PermissionType {
    @XmlEnumValue("standard") STANDARD("standard"),
    @XmlEnumValue("restricted") RESTRICTED("restricted"),
    @XmlEnumValue("hidden") HIDDEN("hidden");

    private final String value;

    PermissionType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
