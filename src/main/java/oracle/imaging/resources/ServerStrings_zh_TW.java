/*
 * Supplies Traditional Chinese server message text through the ListResourceBundle lookup.
 * getContents hands over the key-to-text table below, and a key missing from it falls back to the
 * parent bundle.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * This class is a locale-specific class for all server strings. 
 */
public class ServerStrings_zh_TW
  extends ListResourceBundle
  implements ServerStringKeys
{

  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * Rows are {key, text} pairs, and {0} is the argument slot. The last row takes no argument.
   */
  private static final Object[][] contents = { 
    {"LIFECYCLE_POLICY_DESCRIPTION", "應用程式 {0} 的週期原則"}
     , {"INPUT_COLUMN", "資料欄 {0}"}
     , {"DELETING_EXPIRED_HOLD_FOLDER", "刪除過期的影像保留資料夾 {0}"}
     , {"APPLICATION_CREATED", "已建立應用程式 {0}"}
     , {"APPLICATION_MODIFIED", "已修改應用程式 {0}"}
     , {"INPUT_CREATED", "已建立輸入項 {0}"}
     , {"INPUT_MODIFIED", "已修改輸入項 {0}"}
     , {"SEARCH_CREATED", "已建立搜尋項 {0}"}
     , {"SEARCH_MODIFIED", "已修改搜尋項 {0}"}
     , {"CONNECTION_CREATED", "已建立連線 {0}"}
     , {"CONNECTION_MODIFIED", "已修改連線 {0}"}
     , {"CONNECTION_EXISTS", "連線已經存在"}  
  };
  
}
