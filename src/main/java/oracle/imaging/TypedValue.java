package oracle.imaging;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * A field value with its field type. Values are held as String (TEXT),
 * Integer or Long (NUMBER), BigDecimal (DECIMAL) and Date (DATE, DATETIME);
 * a value given in another form is converted when read, and getValue throws
 * IllegalArgumentException when it cannot be.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypedValue implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private FieldType type;

	/**
	 * Only these five classes marshal, and on unmarshal the element name, such as long, picks the
	 * class. setValue reduces Calendar and Date subclasses to Date to fit this list.
	 */
	@XmlElements({ @XmlElement(name = "text", type = String.class),
			@XmlElement(name = "number", type = Integer.class),
			@XmlElement(name = "long", type = Long.class),
			@XmlElement(name = "decimal", type = BigDecimal.class),
			@XmlElement(name = "date", type = Date.class) })
	private Object value;

	public TypedValue() {
	}

	/** A value whose type follows from its Java class (see typeOfValue). */
	public TypedValue(Object value) {
		this(typeOfValue(value), value);
	}

	public TypedValue(FieldType type, Object value) {
		this.type = type;
		setValue(value);
	}

	/**
	 * The field type of a Java value: String is TEXT, whole numbers are NUMBER,
	 * other numbers DECIMAL, a Timestamp is DATETIME and other dates DATE; null
	 * for null or anything else.
	 */
	public static FieldType typeOfValue(Object value) {
		if (value instanceof String)
			return FieldType.TEXT;
		// Short and Byte are NUMBER too; convert turns them into Long when read.
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
			return FieldType.NUMBER;
		if (value instanceof Number)
			return FieldType.DECIMAL;
		// This must come before the Date test, since Timestamp is a Date subclass.
		if (value instanceof Timestamp)
			return FieldType.DATETIME;
		if (value instanceof Date || value instanceof Calendar)
			return FieldType.DATE;
		return null;
	}

	public FieldType getType() {
		return type;
	}

	public Object getValue() {
		return convert(type, value);
	}

	public void setValue(Object value) {
		// Dates are kept as plain Date so that they marshal; the type already says DATE or DATETIME.
		if (value instanceof Calendar)
			value = ((Calendar) value).getTime();
		// A Timestamp is copied into a plain Date, and its time below the millisecond is lost.
		if (value instanceof Date && value.getClass() != Date.class)
			value = new Date(((Date) value).getTime());
		this.value = value;
	}

	/** The value as text: ISO 8601 for dates, plain digits for decimals; null for no value. */
	public String getStringValue() {
		return toText(getValue());
	}

	@Override
	public String toString() {
		String text = getStringValue();
		return (text != null) ? text : "";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypedValue))
			return false;
		TypedValue other = (TypedValue) obj;
		// Values are compared by converted text. So NUMBER Integer 5 equals Long 5, while DECIMAL
		// 1.0 and 1.00 differ because toPlainString keeps the scale.
		return type == other.type && java.util.Objects.equals(canonicalText(), other.canonicalText());
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(type, canonicalText());
	}

	static String toText(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			return DatatypeConverter.printDateTime(calendar);
		}
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/** Converts a value to the Java form of the type; null and untyped values pass unchanged. */
	static Object convert(FieldType type, Object value) {
		if (value == null || type == null)
			return value;
		switch (type) {
		case TEXT:
			return (value instanceof String) ? value : toText(value);
		case NUMBER:
			if (value instanceof Integer || value instanceof Long)
				return value;
			if (value instanceof Number)
				return Long.valueOf(((Number) value).longValue());
			// Text is trimmed first: " 42 " gives 42, while "4.2" throws NumberFormatException, an
			// IllegalArgumentException.
			return Long.valueOf(value.toString().trim());
		case DECIMAL:
			if (value instanceof BigDecimal)
				return value;
			return new BigDecimal(value.toString().trim());
		case DATE:
		case DATETIME:
			if (value instanceof Date)
				return value;
			// Text must be an xsd:dateTime; otherwise parseDateTime throws
			// IllegalArgumentException.
			return DatatypeConverter.parseDateTime(value.toString().trim()).getTime();
		default:
			return value;
		}
	}

	/** The value as text after conversion, or as given when it cannot be converted. */
	private String canonicalText() {
		// Falls back to the raw text, so equals and hashCode never throw for a value that cannot
		// be converted.
		try {
			return getStringValue();
		} catch (RuntimeException e) {
			return TypedValue.toText(value);
		}
	}

}
