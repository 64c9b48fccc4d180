/*
 * Holds the Spanish messages for the shared keys. ResourceBundle.getBundle selects this class by
 * its _es suffix for Spanish locales and falls back to the base bundle for any key it lacks.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The Spanish ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_es extends ListResourceBundle implements ServerStringKeys
{
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    /**
     * Each row pairs a key constant with a pattern, and the {0} slot may sit anywhere in the
     * sentence because formatting fills it by index, not by position.
     */
    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "Política de ciclo de vida para la aplicación {0}" },
        { INPUT_COLUMN, "Columna {0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "Suprimiendo carpeta de almacenamiento de imágenes caducadas {0}" },
        { APPLICATION_CREATED, "Se ha creado la aplicación {0}" },
        { APPLICATION_MODIFIED, "Se ha modificado la aplicación {0}" },
        { INPUT_CREATED, "Se ha creado la entrada {0}" },
        { INPUT_MODIFIED, "Se ha modificado la entrada {0}" },
        { SEARCH_CREATED, "Se ha creado la búsqueda {0}" },
        { SEARCH_MODIFIED, "Se ha modificado la búsqueda {0}" },
        { CONNECTION_CREATED, "Se ha creado la conexión {0}" },
        { CONNECTION_MODIFIED, "Conexión {0} Modificada " },
        { CONNECTION_EXISTS, "La conexión ya existe" },
    };
}
