/*
 * Supplies Brazilian Portuguese server message text through the ListResourceBundle lookup, which
 * builds a key-to-text map from the table below when this locale's bundle is loaded.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * This class is a locale-specific class for all server strings. 
 */
public class ServerStrings_pt_BR
  extends ListResourceBundle
  implements ServerStringKeys
{

  /**
   * Returns the shared static array itself on every call.
   */
  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is a {key, text} pair, and {0} marks where a caller's first argument is placed. A key
   * that is absent here is looked up in the parent bundle instead.
   */
  private static final Object[][] contents = { 
    {"LIFECYCLE_POLICY_DESCRIPTION", "Política do ciclo de vida do aplicativo {0}"}
     , {"INPUT_COLUMN", "Coluna {0}"}
     , {"DELETING_EXPIRED_HOLD_FOLDER", "Excluindo pasta de manutenção de imagens expiradas {0}"}
     , {"APPLICATION_CREATED", "Aplicativo {0} Criado"}
     , {"APPLICATION_MODIFIED", "Aplicativo {0} Modificado"}
     , {"INPUT_CREATED", "Entrada {0} Criada"}
     , {"INPUT_MODIFIED", "Entrada {0} Modificada"}
     , {"SEARCH_CREATED", "Pesquisa {0} Criada"}
     , {"SEARCH_MODIFIED", "Pesquisa {0} Modificada"}
     , {"CONNECTION_CREATED", "Conexão {0} Criada"}
     , {"CONNECTION_MODIFIED", "Conexão {0} Modificada "}
     , {"CONNECTION_EXISTS", "A conexão já existe"}  
  };
  
}
