package oracle.imaging.repository.ucm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * Utilities for UCM provider.
 *
 */
public class UcmDocUtils {


  private UcmDocUtils()
 {
  super();
 }

  /**
   * Returns the length of the given input stream in bytes.
   * Note that it resets the stream both at the beginning and the end.
   * The assumption is that the caller will need the stream again. *
   *
   * @param    is
   *           the input stream to determine the size of
   * @return   the size of the input stream in bytes
   * @throws   IOException
   */
  static long inputStreamSize(InputStream is) throws IOException
  {
    // Counts single-byte reads, so the cost grows with the stream length; a 10 MB stream means
    // about ten million read() calls.
    long count = 0;

    try
    {
      // Rewinds to the last mark so bytes already consumed by an earlier reader are counted too; a
      // stream without mark support throws here and counting starts from the current position.
      is.reset();
    }
    catch(IOException ex)
    {
      // ignore
      ExceptionHandler.logAndIgnoreException(ex);
    }

    while (-1 != is.read())
    {
      count++;
    }

    try
    {
      // Rewinds again so the caller can reread from the mark; when reset fails the stream stays at
      // its end.
      is.reset();
    }
    catch(IOException ex)
    {
      // ignore
      ExceptionHandler.logAndIgnoreException(ex);
    }

    return count;
  }

  /**
   * Attempts to set Field Ids from Field Names from application field definitions
   * on all passed in field values that have an unspecified field id.  A failure
   * here will cause a failure later.
   *
   * @param fieldValues List<FieldValue>
   * @param application Application
   * @return void
   */
  static void verifyFieldValueIds(List<Document.FieldValue> fieldValues, Application application)
  {
    if (fieldValues != null)
    {
      for (Document.FieldValue fieldValue : fieldValues)
      {
        // Ids of zero or less are treated as unset and looked up by name, so an id already set is
        // never overwritten.
        if (fieldValue.getId() <= 0)
        {
          for (Application.FieldDefinition fieldDef : application.getFieldDefinitions())
          {
            // Names match ignoring case, and the first matching definition wins; a null field name
            // throws NullPointerException here.
            if (fieldValue.getName().equalsIgnoreCase(fieldDef.getName()))
            {
              fieldValue.setId(fieldDef.getId());
              break;
            }
          }
        }

        // A value with no matching definition keeps its id of zero or less and passes through
        // without an error.
        if (fieldValue.getId() <= 0)
        {
          // TODO: Throw exception or log field name?
        }
      }
    }
  }
  
  /**
   * Produces a unique ID for the document.
   * Used as a unique key to identify documents in UCM.
   * Format: applicationId.UCMDocumentName
   * Example: 123456.UCMDOCNAME_12345
   * @param dDocName
   * @param applicationId
   * @return
   */
  static String getDocumentId(String dDocName, long applicationId)
  {
    // Example: applicationId 123456 and dDocName "DOC_1" give "123456.DOC_1"; parseDocumentId
    // splits at the first dot, so the name may itself contain dots.
    return applicationId+"."+dDocName;
  }

  
  /**
   * Parses the document id into document name and application ID. Used to restore the Application
   * from the id when just the doc id is passed in to a method.
   *
   * @param docId The unique identifier of a document in the system
   * @return String[] document name and application ID
   */
  static String[] parseDocumentId(String docId)
  {
    // Without a dot, delimPos is -1 and substring throws StringIndexOutOfBoundsException;
    // getDDocName and getApplicationId check for the dot first.
    int delimPos = docId.indexOf(".");
    String applicationId = docId.substring(0, delimPos);
    String documentName = docId.substring(delimPos+1);
    // The order is name first, then application id, the reverse of the id text.
    return new String[]{documentName, applicationId};
  }


  /**
   * Produces the vanilla file extension of the given file name.
   *
   * @param fileName
   * @return
   */
  static String getFileExtension(String fileName)
  {
    String extension = "";
    // Only the last dot counts: "a.tar.gz" gives "gz", "readme" gives "", and "x." gives "".
    int indexLast = fileName.lastIndexOf(".");
    if (indexLast > -1)
    {
      extension = fileName.substring(indexLast+1);
    }
    return extension;
  }


  /**
   * Gets the title of a document from the file name passed in.
   *
   * @param fileName
   * @return
   */
  static String getTitleFromFileName(String fileName)
  {
    return getTitleFromFileName(fileName, 80);
  }


  /**
   * Produces a document title from the given file name with
   * manageable text length.
   *
   * @param fileName
   * @return
   */
  static String getTitleFromFileName(String fileName, int length)
  {
    String docTitle = "";
    // A backslash path takes priority; forward slashes are looked for only when the name has no
    // backslash.
    int indexLast = fileName.lastIndexOf("\\");
    if (indexLast < 0)
    {
      indexLast = fileName.lastIndexOf("/");
    }

    docTitle = fileName;
    // A trailing separator, as in "dir/", leaves the full name in place instead of an empty title.
    if (indexLast > -1 && fileName.length() > indexLast+1)
    {
      docTitle = fileName.substring(indexLast+1);
    }

    // Strips only the last extension: "c:\\docs\\scan.page1.tif" gives "scan.page1".
    indexLast = docTitle.lastIndexOf(".");
    if (indexLast > -1)
    {
      docTitle = docTitle.substring(0, indexLast);
    }

    // The limit applies after directory and extension are removed, so with the default of 80 a
    // 100-character base name keeps its first 80 characters.
    if (docTitle.length() > length)
    {
      docTitle = docTitle.substring(0, length);
    }

    return docTitle;
  }



  static String getDDocName(String documentId) throws ImagingException
  {
    validateId(documentId);
    int index = documentId.indexOf(".", 0);
    return documentId.substring(index+1);
  }

  static long getApplicationId(String documentId) throws ImagingException
  {
    validateId(documentId);
    int index = documentId.indexOf(".", 0);
    // A non-numeric prefix, as in "abc.DOC", throws NumberFormatException rather than
    // ImagingException.
    return Long.parseLong(documentId.substring(0, index));
  }

  private static void validateId(String id) throws ImagingException
  {
    // Only checks for a dot; a leading dot such as ".DOC" passes and leaves an empty application
    // id.
    if (!(id.contains(".")))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00007", new String[0]);
    }
  }

  /**
   * Get infered format for specfic doc extensions.
   *
   * @param serviceParams
   * @return void
   */
  static void addPrimaryFileFormat(Map<String, String> serviceParams)
  {
    // Extensions not listed leave primaryFile:format unset; "jpeg" is not matched, only "jpg".
    if (serviceParams.containsKey("dExtension"))
    {
      String docExt = serviceParams.get("dExtension");

      if (docExt.equalsIgnoreCase("bmp"))
      {
        serviceParams.put("primaryFile:format", "image/bmp");
      }
      else if (docExt.equalsIgnoreCase("gif"))
      {
        serviceParams.put("primaryFile:format", "image/gif");
      }
      else if (docExt.equalsIgnoreCase("jpg"))
      {
        serviceParams.put("primaryFile:format", "image/jpeg");
      }
      else if (docExt.equalsIgnoreCase("jp2") || docExt.equalsIgnoreCase("j2c"))
      {
        serviceParams.put("primaryFile:format", "image/jp2");
      }
      else if (docExt.equalsIgnoreCase("png"))
      {
        serviceParams.put("primaryFile:format", "image/png");
      }
      else if ((docExt.equalsIgnoreCase("tif")) ||
               (docExt.equalsIgnoreCase("tiff")))
      {
        serviceParams.put("primaryFile:format", "image/tiff");
      }
    }
  }

  /**
   *  Will add a specific storage rule from the context data.
   *
   *  @param      <code>contextData</code>
   *  @param      <code>serviceParams</code>
   *  @param      <code>contextKey</code>
   *  @preturn    void
   */
   static void addStorageRule(ApplicationContext contextData, Map<String, String> serviceParams, String contextKey)
   {
     String storageRule = contextData.get(contextKey);
     // An empty rule is treated like a missing one, so an existing xStorageRule entry is not
     // replaced.
     if (storageRule != null && storageRule.length() > 0)
     {
       serviceParams.put("xStorageRule", storageRule);
     }
   }

   /**
    *  Add the profile value if profile trigger is a auto number or custom field.
    *
    *  @param      <code>contextData</code>
    *  @param      <code>reposDetail</code>
    *  @param      <code>serviceParams</code>
    *  @preturn    void
    */
   static void addProfileTrigger(ApplicationContext contextData, RepositoryDetail reposDetail, Map<String, String> serviceParams)
   {
     String triggerField = reposDetail.getProperty("system.profileTrigger");
     // No value is added when the trigger is unset or is the security group.
     if (!(triggerField == null || triggerField.equals("dSecurityGroup")))
     {
       String triggerValue = contextData.get("ProfileValue");
       if (triggerValue != null && triggerValue.length() > 0)
       {
         serviceParams.put(triggerField, triggerValue);
       }
     }
   }


   /**
    * Add auto-number properties from the context.
    * 
    * @param prefix
    * @param serviceParams
    * @return void
    */
   static void addAutoNumberProps(String prefix, Map<String, String> serviceParams)
   {
     serviceParams.put("AutoNumberPrefix", prefix);
     serviceParams.put("IsAutoNumber", "true");
   }
   
   
  /**
   * Get a decimal value based on the string returned from the value passed in.
   *
   * @param   <code>Object</code>
   * @return  BigDecimal
   */
  static BigDecimal getDecimalValue(Object columnValue)
  {
    return getDecimalValue(columnValue, 0);
  }
  
  /**
   * Get a decimal value based on the string returned from the value passed in.
   *
   * @param   <code>Object</code>
   * @param   <code>int</code>
   * @return  BigDecimal
   */
  static BigDecimal getDecimalValue(Object columnValue, int scale)
  {
    // Values must be Strings; another type throws ClassCastException. Null or empty gives null
    // rather than zero.
    if (columnValue != null && ((String)columnValue).length() > 0)
    {
      if (scale == 0)
      {
        return new BigDecimal((String)columnValue);
      }
      else
      {
        BigDecimal baseDecValue = new BigDecimal((String)columnValue);
        BigDecimal returnDecValue = baseDecValue;
        // The scale is only ever raised, never lowered, so no rounding happens: "1.5" at scale 2
        // gives 1.50, but "1.555" stays 1.555.
        if (baseDecValue.scale() <= scale)
        {
          returnDecValue = baseDecValue.setScale(scale);
        }
        return returnDecValue;
      }
    }
    else
    {
      return null;
    }
  }


  /**
   * Check relationship of the field name from the field list
   * to get the correct scale for a decimal field.
   *
   * @param   <code>String</code>
   * @param   <code>List<DataResultSet.Field></code>
   * @return  int scale from resultset
   */
  static int getFieldScale(String fieldName, List<DataResultSet.Field> fieldList)
  {
    int scale = 0;
    for (DataResultSet.Field field : fieldList)
    {
      // Stops at the first field with the name; a non-decimal or unknown field gives scale 0.
      if (field.getName().equals(fieldName))
      {
        switch (field.getType())
        {
          case DECIMAL:
          {
            scale = field.getScale();
            break;
          }
        }
        break;
      }
    }

    return scale;
  }


  /**
   * Get the right mapped field id based on the situation and whether or not we have
   * modified system attribute mappings.
   * 
   * @param detail
   * @param key
   * @return String
   */
  static String getRepositoryProp(RepositoryDetail detail, String key)
  {
    if (detail != null)
    {
      String detailValue = detail.getProperty(key);
      if (detailValue == null)
      {
        // Only the two modified-by and modified-date keys have defaults; any other missing key
        // returns the marker "NO_PROP" instead of null.
        if (key.equals("system.modifiedBy"))
        {
          return "IPMSYS_MODIFIED_BY";
        }
        else if (key.equals("system.modifiedDate"))
        {
          return "IPMSYS_MODIFIED_DATE";
        }
        else
        {
          return "NO_PROP";
        }
      }
      return detailValue;
    }
    else
    {
      throw new IllegalStateException("RepositoryDetail is null");
    }
  }

}
