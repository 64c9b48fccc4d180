/*
 * Supplies Simplified Chinese server message text through the ListResourceBundle lookup.
 * getContents hands over the key-to-text table below, and a key missing from it falls back to the
 * parent bundle.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * This class is a locale-specific class for all server strings. 
 */
public class ServerStrings_zh_CN
  extends ListResourceBundle
  implements ServerStringKeys
{

  protected Object[][] getContents()
  {
    return contents;
  }

  /**
   * Rows are {key, text} pairs, and {0} is the argument slot. Its position within the text differs
   * between rows.
   */
  private static final Object[][] contents = { 
    {"LIFECYCLE_POLICY_DESCRIPTION", "应用程序 {0} 的生命周期策略"}
     , {"INPUT_COLUMN", "列 {0}"}
     , {"DELETING_EXPIRED_HOLD_FOLDER", "正在删除失效图像保留文件夹 {0}"}
     , {"APPLICATION_CREATED", "应用程序{0}已创建"}
     , {"APPLICATION_MODIFIED", "应用程序{0}已修改"}
     , {"INPUT_CREATED", "输入{0}已创建"}
     , {"INPUT_MODIFIED", "输入{0}已修改"}
     , {"SEARCH_CREATED", "搜索{0}已创建"}
     , {"SEARCH_MODIFIED", "搜索{0}已修改"}
     , {"CONNECTION_CREATED", "连接{0}已创建"}
     , {"CONNECTION_MODIFIED", "已修改连接 {0} "}
     , {"CONNECTION_EXISTS", "连接已存在"}  
  };
  
}
