// Stand-in for the i18n kit's locale-sensitive number formatter.
package oracle.i18n.text;

import java.util.Locale;

import oracle.i18n.util.UnsupportedItemException;

/**
 * Formats numbers for a locale, handing on to java.text.NumberFormat.
 */
public class NumberFormat
{
  /** Style: a decimal number with grouping and a set number of fraction digits. */
  public static final int DECIMAL = 2;

  private final java.text.NumberFormat format;

  private NumberFormat(java.text.NumberFormat format)
  {
    this.format = format;
  }

  /**
   * @param style the format style; only DECIMAL is supported
   * @param locale the locale, or null for the default locale
   * @throws UnsupportedItemException if the style is not supported
   */
  public static NumberFormat getInstance(int style, Locale locale) throws UnsupportedItemException
  {
    if (style != DECIMAL)
      throw new UnsupportedItemException("number format style " + style);
    return new NumberFormat(java.text.NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault()));
  }

  public void setNumberOfFractionalDigits(int digits)
  {
    format.setMinimumFractionDigits(digits);
    format.setMaximumFractionDigits(digits);
  }

  public String format(double number)
  {
    return format.format(number);
  }
}
