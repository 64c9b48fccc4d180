/*
 * Holds the French messages for the shared keys, chosen by ResourceBundle.getBundle through the
 * _fr name suffix.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The French ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_fr extends ListResourceBundle implements ServerStringKeys {
    @Override
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * The doubled apostrophes follow MessageFormat quoting: when such a pattern is formatted, ''
     * yields one apostrophe, while a single one would open a quoted run and keep the later {0}
     * from being replaced.
     */
    private static final Object[][] contents = {
            {LIFECYCLE_POLICY_DESCRIPTION, "Stratégie de cycle de vie de l''application {0}"},
            {INPUT_COLUMN, "Colonne {0}"},
            {DELETING_EXPIRED_HOLD_FOLDER, "Suppression du dossier de stockage d''images expiré {0}"},
            {APPLICATION_CREATED, "Application {0} créée"},
            {APPLICATION_MODIFIED, "Application {0} modifiée"},
            {INPUT_CREATED, "Entrée {0} créée"},
            {INPUT_MODIFIED, "Entrée {0} modifiée"},
            {SEARCH_CREATED, "Recherche {0} créée"},
            {SEARCH_MODIFIED, "Recherche {0} modifiée"},
            {CONNECTION_CREATED, "Connexion {0} créée"},
            {CONNECTION_MODIFIED, "Connexion {0} modifiée "},
            {CONNECTION_EXISTS, "La connexion existe déjà"},
    };
}
