/*
 * Holds the Italian messages for the shared keys, selected by ResourceBundle.getBundle through the
 * _it suffix, and keys absent here fall back to the base bundle.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The Italian ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_it extends ListResourceBundle implements ServerStringKeys
{
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    /**
     * As in the French table, '' is the MessageFormat escape for one apostrophe, so the {0} after
     * it still takes the argument when the pattern is formatted.
     */
    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "Criteri del ciclo di vita per l''applicazione {0}" },
        { INPUT_COLUMN, "Colonna {0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "Eliminazione della cartella {0} che contiene le immagini scadute" },
        { APPLICATION_CREATED, "Applicazione {0} creata" },
        { APPLICATION_MODIFIED, "Applicazione {0} modificata" },
        { INPUT_CREATED, "Input {0} creato" },
        { INPUT_MODIFIED, "Input {0} modificato" },
        { SEARCH_CREATED, "Ricerca {0} creata" },
        { SEARCH_MODIFIED, "Ricerca {0} modificata" },
        { CONNECTION_CREATED, "Connessione {0} creata" },
        { CONNECTION_MODIFIED, "Connessione {0} modificata " },
        { CONNECTION_EXISTS, "La connessione esiste già" },
    };
}
