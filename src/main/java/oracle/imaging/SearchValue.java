package oracle.imaging;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A value in a search condition, parameter default or search argument. Text
 * and current-user values are Strings, numbers Integer or Long, decimals
 * BigDecimal, dates Date, and relative dates an Integer offset in days.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Value types; the position of each is stored, DATETIME is 7. */
	public enum Type {
		/**
		 * Append new types only at the end: inserting or reordering shifts the stored positions of
		 * existing values.
		 */
		TEXT, NUMBER, DECIMAL, DATE, RELATIVEDATE, CURRENTUSER, RELATIVEDATETIME, DATETIME
	}

	@XmlAttribute
	private Type searchValueType;

	/**
	 * JAXB picks the element name by the value's exact class, so only these five classes can be
	 * written out.
	 */
	@XmlElements({ @XmlElement(name = "text", type = String.class),
			@XmlElement(name = "number", type = Integer.class),
			@XmlElement(name = "long", type = Long.class),
			@XmlElement(name = "decimal", type = BigDecimal.class),
			@XmlElement(name = "date", type = Date.class) })
	private Object value;

	public SearchValue() {
	}

	public SearchValue(Type searchValueType, Object value) {
		this.searchValueType = searchValueType;
		// Date subclasses such as java.sql.Timestamp are copied into a plain Date so they match
		// the "date" mapping. A plain Date is kept as given, not copied.
		this.value = (value instanceof Date && value.getClass() != Date.class)
				? new Date(((Date) value).getTime()) : value;
	}

	public Type getSearchValueType() {
		return searchValueType;
	}

	public Object getValue() {
		// A value with no type, or no value, is returned as stored, without conversion.
		if (searchValueType == null || value == null)
			return value;
		switch (searchValueType) {
		case NUMBER:
			return TypedValue.convert(FieldType.NUMBER, value);
		case DECIMAL:
			return TypedValue.convert(FieldType.DECIMAL, value);
		case DATE:
		case DATETIME:
			return TypedValue.convert(FieldType.DATE, value);
		case RELATIVEDATE:
		case RELATIVEDATETIME:
			// An Integer offset passes through. Anything else is parsed from its trimmed text, so
			// " -7 " gives -7 and non-numeric text throws NumberFormatException.
			return (value instanceof Integer) ? value : Integer.valueOf(value.toString().trim());
		default:
			// TEXT and CURRENTUSER both end here as text.
			return TypedValue.convert(FieldType.TEXT, value);
		}
	}

	/** The value as text (ISO 8601 for dates); null for no value. */
	public String getStringValue() {
		return TypedValue.toText(getValue());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchValue))
			return false;
		SearchValue other = (SearchValue) obj;
		// Compares type and converted text rather than the stored objects, so values that convert
		// to the same text are equal. hashCode uses the same text to stay consistent.
		return searchValueType == other.searchValueType
				&& java.util.Objects.equals(canonicalText(), other.canonicalText());
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(searchValueType, canonicalText());
	}

	@Override
	public String toString() {
		return searchValueType + ":" + getStringValue();
	}

	/** The value as text after conversion, or as given when it cannot be converted. */
	private String canonicalText() {
		// If conversion throws, the raw value's text is used instead, so equals and hashCode still
		// work on values that cannot be converted.
		try {
			return getStringValue();
		} catch (RuntimeException e) {
			return TypedValue.toText(value);
		}
	}

}
