package oracle.imaging.repository.ucm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Volume;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.Util;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * Utility class for FileStoreProvider.
 *
 */
public class UcmFileStoreProviderUtils
{
  private static final Map<String, Volume.MediaType> ucmToIpmMediaTypeMap = new HashMap<String, Volume.MediaType>();
  static
  {
    ucmToIpmMediaTypeMap.put("JdbcStorage", Volume.MediaType.DATABASE);
    ucmToIpmMediaTypeMap.put("FileStorage", Volume.MediaType.FILE);
    ucmToIpmMediaTypeMap.put("HCPStorage", Volume.MediaType.HITACHI);
  }

  private UcmFileStoreProviderUtils()
  {
    super();
  }
  
  /**
   * Creates a Volume from the given table row.
   *
   * @param    row
   *           a table result row with storage rule data.
   * @return   a populated Volume object.
   */
  static Volume createVolume(Locale locale, DataObject row)
  {
    String name = (String)row.get("StorageRule");
    String type = (String)row.get("StorageType");
    // An unknown storage type gives a null media type, which is passed on into the description and
    // the volume.
    Volume.MediaType mediaType = ucmToIpmMediaTypeMap.get(type);
    String desc = Util.getVolumeDescription(mediaType, name, locale);

    Volume volume = new Volume(name, desc, mediaType, name, null);

    return volume;
  }
  
  
  /**
   * Creates a numeric id for a rule based on the rule's name.
   *
   * @param    name
   *           the name of the storage rule.
   * @return   a consistent id for the given rule.
   */
  static long generateId(String name)
  {
    // String hash codes can collide, so two rule names may share an id; the value is widened and
    // can be negative.
    return name.hashCode();
  }
  
  /**
   * Returns the default volume, built from the first row of the given storage rules.
   *
   * @return a default volume object, or null if there are no rules
   */
  static Volume getDefaultVolume(Locale locale, DataResultSet rules)
  {
    if (rules != null && rules.getRows().size() > 0) {
      // Only the first row is used; the rest of the rows are not checked.
      Volume volume = createVolume(locale, rules.getRows().get(0));
      
      return volume;
    }
    return null;
  }

  /*
   * This method retrieves annotation storagerule from application.
   *
   * @param application
   * @return String
   */
  static String getAnnotationStorageRule(Application application) 
  {
    try
    {
      return application.getLifecyclePolicy().getSupportingContentVolume();
    }
    catch (Exception e)
    {
      // ignore and return null
      ExceptionHandler.logAndIgnoreException(e);
      return null;
    }
  }
  

  static String getInitialStorageRule(Application application) 
  {
    try
    {
      // Any failure, including no lifecycle policy or an empty storage policy list, is logged and
      // becomes null.
      return application.getLifecyclePolicy().getStoragePolicy().get(0).getVolume();
    }
    catch (Exception e)
    {
      // ignore and return null
      ExceptionHandler.logAndIgnoreException(e);
      return null;
    }
  }
}
