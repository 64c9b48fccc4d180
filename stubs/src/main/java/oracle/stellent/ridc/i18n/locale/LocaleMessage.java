// Stand-in for the content server client library (RIDC): a message that can be shown in a locale.
package oracle.stellent.ridc.i18n.locale;

import java.util.Locale;

/**
 * A client message. This client has no message catalogs, so every locale gets the same text.
 */
public class LocaleMessage {

    private final String text;

    public LocaleMessage(String text) {
        this.text = text;
    }

    /**
     * The locale is ignored here, unlike the library.
     */
    public String getText(Locale locale) {
        return text;
    }
}
