/*
 * Holds the German messages for the shared keys, and ResourceBundle.getBundle picks this class by
 * its _de name suffix for German locales.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The German ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_de extends ListResourceBundle implements ServerStringKeys
{
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    /**
     * Keys missing here resolve through the parent bundle that getBundle links in, ending at the
     * base ServerStrings, so every key still yields text.
     */
    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "Gültigkeitsdauer-Policy für Anwendung {0}" },
        { INPUT_COLUMN, "Spalte {0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "Abgelaufener Bildspeicherordner {0} wird gelöscht" },
        { APPLICATION_CREATED, "Anwendung {0} erstellt" },
        { APPLICATION_MODIFIED, "Anwendung {0} geändert" },
        { INPUT_CREATED, "Eingabe {0} erstellt" },
        { INPUT_MODIFIED, "Eingabe {0} geändert" },
        { SEARCH_CREATED, "Suche {0} erstellt" },
        { SEARCH_MODIFIED, "Suche {0} geändert" },
        { CONNECTION_CREATED, "Verbindung {0} erstellt" },
        { CONNECTION_MODIFIED, "Verbindung {0} geändert " },
        { CONNECTION_EXISTS, "Verbindung ist bereits vorhanden" },
    };
}
