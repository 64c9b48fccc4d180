package oracle.imaging.bpel;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.WorkflowFunction;
import oracle.imaging.session.SessionContext;

/**
 * Retrieves the Oracle WebCenter Capture document property value or field value based on the
 * supplied parameters.
 */
public enum BpelFunctionImpl
{

  /**
   *  Returns the document id.
   *
   */
  DOCUMENT_ID
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getId();
    }
  },

  /**
   *  Returns the document name.
   *
   */
  DOCUMENT_NAME
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getName();
    }
  },

  /**
   * Returns the document version.
   *
   */
  DOCUMENT_VERSION
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      // getNumber unboxes with Long.toString, so a null version throws NullPointerException
      // instead of returning null.
      return getNumber(document.getProperties().getVersion());
    }
  },

  /**
   * Returns the user who created the document.
   *
   */
  DOCUMENT_CREATE_BY
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getCreator();
    }
  },

  /**
   * Returns the date the document was created.  The returned date
   * is formatted according to the data-type of the transformation
   * variable that is being mapped.
   */
  DOCUMENT_CREATE_DATE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getDate(document.getProperties().getCreateDate(),
                     xmlType,
                     MAPPING_LOCALE,
                     MAPPING_CALENDAR);
    }
  },

  /**
   * Returns the user who last modified the document.
   */
  DOCUMENT_MODIFY_BY
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getLastModifiedBy();
    }
  },

  /**
   * Returns the date when the last modification was done to this document.
   */
  DOCUMENT_MODIFY_DATE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getDate(document.getProperties().getLastModifiedDate(),
                     xmlType,
                     MAPPING_LOCALE,
                     MAPPING_CALENDAR);
    }
  },

  /**
   *  Returns the MIME type for the document.
   *
   */
  DOCUMENT_MIME_TYPE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getMimeType();
    }
  },

  /**
   *  Returns DocURL property, which contains the document URL.
   */
  DOCUMENT_URL
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getDocUrl();
    }
  },

  /**
   *  Returns the path component of the document URL (everything after the host name),
   *  followed by the query, if there is one.
   */
  DOCUMENT_URL_PATH
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      try
      {
        String docUrl = document.getProperties().getDocUrl();
        // A null or malformed DocURL fails here; the URISyntaxException is rethrown unchecked,
        // since getMappedValue may only declare ImagingException.
        URI uri = new URI(docUrl);
        StringBuilder sb = new StringBuilder();
        // For a URI with no path component getPath returns null and "null" is appended, while an
        // empty path yields "".
        sb.append(uri.getPath());
        if (uri.getQuery() != null)
        {
          // Only the query is re-added; any fragment in the URL is dropped.
          sb.append("?").append(uri.getQuery());
        }
        return sb.toString();
      }
      catch (URISyntaxException e)
      {
        throw new RuntimeException(e);
      }
    }
  },

  /**
   *  Returns the scheme and authority (host and port) component of the document URL.
   */
  DOCUMENT_URL_ROOT
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      try
      {
        String docUrl = document.getProperties().getDocUrl();
        URI uri = new URI(docUrl);
        // For an opaque or relative URL, scheme or authority is null and is rendered as the text
        // "null".
        return uri.getScheme()+"://"+uri.getAuthority();
      }
      catch (URISyntaxException e)
      {
        throw new RuntimeException(e);
      }
    }
  },

  /**
   *  Returns the document size
   */
  DOCUMENT_SIZE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getNumber(document.getProperties().getSize());
    }
  },

  /**
   *  Returns the date of the storage volume of the document or null if it is not applicable.
   */
  DOCUMENT_STORAGE_VOLUME_DATE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getDate(document.getProperties().getVolumeDate(),
                     xmlType,
                     MAPPING_LOCALE,
                     MAPPING_CALENDAR);
    }
  },

  /**
   *  Returns the storage volume or null if it is not applicable.
   *
   */
  DOCUMENT_STORAGE_VOLUME
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getVolumeName();
    }
  },

  /**
   *  Returns the document type id of the document
   */
  APPLICATION_ID
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getNumber(document.getProperties().getApplicationId());
    }
  },

  /**
   *  Returns the document type of the document
   */
  APPLICATION_NAME
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return document.getProperties().getApplicationName();
    }
  },

  /**
   *  Returns the batch ID.
   */
  BATCH_ID
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return getNumber(document.getProperties().getBatchId());
    }
  },

  /**
   *  Returns the value of specified index field.
   */
  DOCUMENT_FIELDVALUE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      // Field names are matched exactly and case-sensitively; the first field with that name wins.
      for (Document.FieldValue fieldValue : document.getFieldValues())
      {
        if (fieldValue.getName().equals(value))
        {
          Object valueObject = fieldValue.getValue();
          if(valueObject == null)
          {
            return null;
          }
          // Handle special case for date, otherwise just return string 
          if (FieldType.DATE.equals(fieldValue.getType()))
          {
            // Date fields are rendered through getDate so they match the XML type of the target
            // variable; other types use their toString form.
            return getDate((Date)valueObject,
                           xmlType,
                           MAPPING_LOCALE,
                           MAPPING_CALENDAR);
          }
          return String.valueOf(valueObject);
        }
      }
      // When no field has the requested name, the name itself is returned as the mapped value.
      return value; 
    }
  },

  /**
   *  Returns the supplied value.
   */
  SUPPORTING_CONTENT
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return value;
    }
  },

  /**
   * Returns "true"
   */
  VALUE_TRUE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return "true";
    }
  },

  /**
   * Returns "false"
   */
  VALUE_FALSE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
    {
      return "false";
    }
  },

  /**
   * Applies multiple functions to how value should be formatted.
   */  
  FORMAT_VALUE
  {
    @Override
    public String getMappedValue(Document document, String value, String xmlType)
      throws ImagingException
    {
      // A null format string maps to an empty string, not null.
      StringBuilder mappedValue = new StringBuilder();
      if (value != null)
      {
        // Parse errors raise ImagingException in the user's locale, since the parser builds
        // messages from that locale.
        FormatValueParser parser = new FormatValueParser(value, SessionContext.getUserLocale());
        List<Object> tokens = parser.getTokens();
        for (Object token: tokens)
        {
          if (token instanceof String)
            mappedValue.append((String)token);
          else
          {
            FormatValueParser.FunctionToken funcToken = (FormatValueParser.FunctionToken)token;
            // A function returning null appends the text "null". FORMAT_VALUE cannot nest because
            // the parser rejects it.
            mappedValue.append(funcToken.getBpelFunctionImpl().getMappedValue(document, funcToken.getParameter(), xmlType));
          }
        }
      }
      return mappedValue.toString();
    }
  },

    /**
     * Not a real function; Used to provide policy override values
     */
    POLICY_OVERRIDE
    {
        @Override
        public String getMappedValue(Document document, String value, String xmlType)
        {
            return value;
        }
    };

    /* locale to use in the formatting of dates etc */
    private static final Locale MAPPING_LOCALE=Locale.ENGLISH;
    /* calendar to find the locale timezone etc*/
    private static final GregorianCalendar MAPPING_CALENDAR=
      new GregorianCalendar(TimeZone.getDefault());
    /* XML DateType values */
    private static final String TYPE_XML_DATE = "date";
    /**
     * Any xmlType other than these two, including null, is formatted as a full date-time.
     */
    private static final String TYPE_XML_TIME = "time";

    /**
     * Maps a workflow function to its implementation.
     * @param bpelFunction
     * @return
     */
    public static BpelFunctionImpl getInstance(WorkflowFunction bpelFunction)
    {
      try
      {
        // Relies on WorkflowFunction constants having the same names as these enum constants; any
        // unmatched name becomes a RuntimeException.
        return Enum.valueOf(BpelFunctionImpl.class, bpelFunction.toString());
      }
      catch (Exception e)
      {
        //Match not found
        throw new RuntimeException("Invalid WorkflowFuntion to " +
                                   "BpelFunctionImpl mapping");
      }
    }

    /**
     * Retrieves the mapped value from the document for the requested specified function.
     *
     * @param document
     * @param value
     * @param xmlType
     * @return The specified value from the document
     * @throws oracle.imaging.ImagingException
     */
    public abstract String getMappedValue(Document document, String value, String xmlType)
      throws ImagingException;

    /**
     * Helper function to apply a formatter to the date based on its
     * transformation dataType
     * @param date
     * @param xmlType
     * @param locale
     * @param systemCal
     * @return
     */
    public static String getDate(Date date, String xmlType, Locale locale, Calendar systemCal)
    {
      if (null == date)
        return null;
      
      String dateString;
      DateFormat formatter;
      // The offset is written as signed hours then unsigned minutes, e.g. "14:30:00+05:30" or
      // "14:30:00-03:00".
      String formatWithTimeZone = "{0,time}{1,number,+00;-00}:{2,number,00}";
      String formatWithoutTimeZone = "{0,time}";
      String messageFormat;
      if (TYPE_XML_TIME.equals(xmlType))
      {
        formatter = new SimpleDateFormat("HH:mm:ss", locale);
        messageFormat = formatWithTimeZone;
      }
      else if (TYPE_XML_DATE.equals(xmlType))
      {
        formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
        messageFormat = formatWithoutTimeZone;
      }
      else
      {
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        messageFormat = formatWithTimeZone;
      }

      // The formatter, and the offset below, both come from systemCal, so the printed time and
      // offset describe the same zone.
      formatter.setTimeZone(systemCal.getTimeZone());
      // The offset is the calendar zone's offset in force at date, including any DST offset.
      // For UTC+5:30 this gives 330 minutes, so hours 5, mins 30.
      long offset = systemCal.getTimeZone().getOffset(date.getTime()) / (60 * 1000);
      int hours = (int)(offset / 60);
      // For negative offsets such as -210 minutes, hours is -3 and mins is -30; the sign is
      // dropped from minutes because hours already carries it.
      int mins = (int)(offset % 60);
      mins = Math.abs(mins);
      MessageFormat mf = new MessageFormat(messageFormat);
      // Replaces the default time format of argument 0 with the pattern selected above.
      mf.setFormat(0, formatter);
      dateString = mf.format(new Object[]
                             { date, hours, mins });

      return dateString;
    }

    /**
     * Formatter for creating String of a Long value.
     * @param l
     * @return String value of Long
     */
    public static String getNumber(Long l)
    {
      // A null argument throws NullPointerException on unboxing.
      return Long.toString(l);
    }

  /**
   * Splits a format string into literal text and "[function]" or "[function:parameter]" tokens. A
   * backslash before "[" makes the bracketed text literal.
   */
  public static class FormatValueParser
  {
    private String sourceText;
    private Locale locale;

    public FormatValueParser(String value, Locale aLocale)
    {
      sourceText = value;
      locale = aLocale;
    }

    /**
     * Returns a list of String literals and FunctionToken entries in source order. Throws
     * ImagingException for a nested FORMAT_VALUE, more than one parameter, an unexpected
     * parameter, or a missing required parameter.
     */
    public List<Object> getTokens() throws ImagingException
    {
      List<Object> tokens = new ArrayList<Object>();
      // match end of the source text
      Pattern pAtEnd = Pattern.compile("\\G\\z");
      // match "[" or "]"
      Pattern pDelims = Pattern.compile("\\[|\\]");
      int regionStart = 0;
      Matcher m = pAtEnd.matcher(sourceText);
      boolean inFunction = false;
      boolean inEscape = false;
      while (!m.usePattern(pAtEnd).find())
      {
        String literalText = null;
        if (!inFunction && m.usePattern(pDelims).find(regionStart))
        {
          // start of a function, add the preceding as a string token
          literalText=sourceText.substring(regionStart,m.end()-1); 
          if (literalText.endsWith("\\"))
          {
            inEscape = true;
            // Drops the escaping backslash. The bracketed text that follows is then emitted as a
            // literal.
            literalText=sourceText.substring(regionStart,m.end()-2);
          }
          if(literalText.length() > 0)
            tokens.add(literalText);
          inFunction = true;
          regionStart = m.end();
        }
        else if(inFunction && m.usePattern(pDelims).find(regionStart))
        {
          String functionText = sourceText.substring(regionStart, m.end() - 1);
          // The delimiter that opened the region is the character just before regionStart.
          char openDelim = sourceText.charAt(regionStart - 1);
          char closeDelim = sourceText.charAt(m.end() - 1);
          if (openDelim == '[' && closeDelim == ']')
          {
            // Only the first colon separates name from parameter, so a parameter containing ":" is
            // rejected as too many parameters.
            String[] functionParams = functionText.split(":");
            String functionName = functionParams[0];
            WorkflowFunction function = WorkflowFunction.getWorkflowFunction(functionName.trim());
            if (!inEscape && function != null)
            {
              if (function.equals(WorkflowFunction.FORMAT_VALUE))
              {
                throw new ImagingException(locale, "TCM-01033", new String[]
                {
                  functionName });
              }
              //there are more than an allowed number of params
              if (functionParams.length > 2)
              {
                throw new ImagingException(locale, "TCM-01034", new String[]
                {
                  functionName });
              }
              else if (functionParams.length == 2)
              {
                //value was specified, but function not expecting
                //a value
                if (!function.isValueRequired())
                {
                  throw new ImagingException(locale, "TCM-01036", new String[]
                  {
                    functionName });
                }
                tokens.add(new FunctionToken(function, functionParams[1]));
              }
              else
              {
                //function requires a value, but one was not specified
                if (function.isValueRequired())
                {
                  throw new ImagingException(locale, "TCM-01035", new String[]
                  {
                    functionName });
                }
                tokens.add(new FunctionToken(function, null));
              }
            }
            else
            {
              // Unknown function names and escaped brackets are kept verbatim, brackets included.
              tokens.add("[" + functionText + "]");
            }
          }
          else
          {
            // Two openers in a row, such as "[a[b]": the first is kept as literal text and the
            // scan restarts at the second "[".
            tokens.add(String.valueOf(openDelim) + functionText);
            // add trailing opening delimiter back to search text
            regionStart = m.end() - 1;
          }
          inEscape = false;
          inFunction = false;
          // After a mismatched pair regionStart already points at the new "[", so it is not
          // advanced.
          if(openDelim != '[' || closeDelim != ']')
            continue;
          regionStart = m.end();
        }
        else
        {
          break;
        }
      }
      // Emits trailing text, including an unclosed "[" and what follows it, as a literal.
      if (regionStart <= sourceText.length())
      {
        String openDelim = "";
        if (inFunction)
        {
          openDelim = String.valueOf(sourceText.charAt(regionStart - 1));
        }
        String literalText=openDelim+sourceText.substring(regionStart);
        if (literalText.length() > 0)
          tokens.add(literalText);
      }
      return tokens;
    }

    public static class FunctionToken
    {
      private WorkflowFunction bpelFunction;
      private String parameter;

      public FunctionToken(WorkflowFunction aFunction, String aParameter)
      {
        bpelFunction = aFunction;
        // Parameters are trimmed, so "[FIELD: Name ]" looks up "Name".
        parameter = aParameter != null ? aParameter.trim() : null;
      }

      public WorkflowFunction getBpelFunction()
      {
        return bpelFunction;
      }

      public BpelFunctionImpl getBpelFunctionImpl()
      {
        return BpelFunctionImpl.getInstance(bpelFunction);
      }

      public String getParameter()
      {
        return parameter;
      }
    }
  }
}
