package oracle.imaging.input.inputagent;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.persistence.NoResultException;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.batch.BatchServiceImpl;
import oracle.imaging.common.JMSPublisher;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.input.inputsources.DataBlock;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.input.inputsources.ParsedInput;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * The input agent. Every check interval it looks, for each online input, for the data blocks
 * (e.g. input files) its input source offers, starts a job for each and files the jobs one at a
 * time, most urgent input priority first: each record of the job creates a document in a batch
 * of the input (or adds supporting content, annotations, or a workflow submission). The progress
 * of a job is kept as its filing state, so that a job that fails as a whole is retried, later,
 * through the input filing queue, from the record where it stopped; after the configured number
 * of retries it is aborted.
 */
public class InputAgentImpl implements InputAgentLocal
{
  /** Custom value of a job: how many times it was retried. */
  public static final String RETRY_COUNT_KEY = "InputAgentRetryCount";

  /** Custom value of a job: the priority of its input. */
  public static final String PRIORITY_KEY = "InputAgentPriority";

  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  private static InputAgentImpl instance;

  private InputSourceLoader loader;
  private ScheduledExecutorService timer;
  private ThreadPoolExecutor filingExecutor;
  private final List<InputJob> pendingJobs = new ArrayList<InputJob>();
  private final AtomicLong jobSequence = new AtomicLong();
  private volatile boolean active;

  /**
   * @return the input agent of this server
   */
  public static synchronized InputAgentImpl getInstance()
  {
    if (instance == null)
      instance = new InputAgentImpl();
    return instance;
  }

  /**
   * Starts the agent: loads the input sources and checks for work now and then every check
   * interval.
   */
  public synchronized void initialize() throws ImagingException
  {
    if (active)
      return;
    loader = new InputSourceLoader();
    for (InputSource source : loader)
    {
      source.initStore();
    }
    filingExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                                            r -> daemon(r, "InputAgentFiling"));
    timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "InputAgentTimer"));
    active = true;
    timer.schedule(this::timedCheck, 0, TimeUnit.MINUTES);
    logger.info("Input agent started");
  }

  /**
   * Stops the agent. Jobs not yet started are reset, so that their data is filed after the next
   * start.
   */
  public void shutdown()
  {
    List<Runnable> notStarted;
    synchronized (this)
    {
      if (!active)
        return;
      active = false;
      timer.shutdownNow();
      notStarted = filingExecutor.shutdownNow();
    }
    for (Runnable task : notStarted)
    {
      InputJob job = ((FilingTask)task).job;
      try
      {
        loadSource(job.getJobInputSource()).resetJob(job, null);
      }
      catch (ImagingException e)
      {
        logger.log(Level.WARNING, "Input job " + job.getJobDataSource() + " could not be reset", e);
      }
      removePending(job);
    }
    try
    {
      filingExecutor.awaitTermination(60, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    synchronized (loader)
    {
      loader.close();
    }
    logger.info("Input agent stopped");
  }

  public List<DataBlock> listAvailableJobs(Input input) throws ImagingException
  {
    List<DataBlock> blocks = new ArrayList<DataBlock>();
    for (InputSource source : getSources())
    {
      blocks.addAll(source.listAvailableDataBlocks(input));
    }
    return blocks;
  }

  public List<String> listAvailableInputSources() throws ImagingException
  {
    return new InputSourceLoader().listInputSources();
  }

  /**
   * Starts a job for each data block offered for an online input.
   *
   * @return the number of jobs started
   */
  public synchronized int checkForWork()
  {
    if (!active)
      return 0;
    int jobCount = 0;
    InProcessServicesFactory servicesFactory = null;
    try
    {
      if (new IpmSystemConfig().getDisableInputAgent())
        return 0;
      servicesFactory = login();
      for (Input input : servicesFactory.getInputService().getOnlineInputs())
      {
        for (InputSource source : getSources())
        {
          for (DataBlock block : source.listAvailableDataBlocks(input))
          {
            InputJob job = source.initJob(block);
            job.setCustomValue(PRIORITY_KEY, input.getProperties().getPriority());
            submitJob(job);
            jobCount++;
          }
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input agent check for work failed", e);
    }
    finally
    {
      logout(servicesFactory);
    }
    return jobCount;
  }

  /**
   * Counts the jobs of the input waiting or running here and those waiting in the input filing
   * queue for a retry.
   */
  public int countJobsInQueueForInput(NameId input) throws ImagingException
  {
    int count = 0;
    synchronized (pendingJobs)
    {
      for (InputJob job : pendingJobs)
      {
        if (job.getInputId() == input.getId())
          count++;
      }
    }
    javax.jms.Connection connection = null;
    try
    {
      InitialContext context = new InitialContext();
      ConnectionFactory connectionFactory = (ConnectionFactory)context.lookup("jms/ipm/IpmConnectionFactory");
      Queue queue = (Queue)context.lookup("jms/ipm/InputFilingQueue");
      connection = connectionFactory.createConnection();
      connection.start();
      QueueBrowser browser = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createBrowser(queue);
      Enumeration<?> messages = browser.getEnumeration();
      while (messages.hasMoreElements())
      {
        Object message = messages.nextElement();
        if (message instanceof ObjectMessage && ((ObjectMessage)message).getObject() instanceof InputJob &&
            ((InputJob)((ObjectMessage)message).getObject()).getInputId() == input.getId())
          count++;
      }
    }
    catch (Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (JMSException e)
        {
          logger.log(Level.FINE, "Closing the queue browser connection", e);
        }
      }
    }
    return count;
  }

  /**
   * Queues a job for filing (a new job, or a retry taken from the input filing queue). While the
   * agent is stopped the job is reset instead.
   */
  public void submitJob(InputJob job) throws ImagingException
  {
    synchronized (this)
    {
      if (active)
      {
        synchronized (pendingJobs)
        {
          pendingJobs.add(job);
        }
        filingExecutor.execute(new FilingTask(job));
        return;
      }
    }
    loadSource(job.getJobInputSource()).resetJob(job, null);
  }

  /**
   * Moves the filed images held for deletion, and the processed input files, out of the input
   * directories once they are older than the configured days, when input file cleanup is on.
   */
  public void cleanupInputFiles()
  {
    try
    {
      IpmSystemConfig config = new IpmSystemConfig();
      if (!active || !config.getCleanupInputFiles())
        return;
      int expireDays = config.getCleanupExpireDays();
      for (InputSource source : getSources())
      {
        source.cleanupHoldingDirectories(expireDays);
        source.cleanupProcessedDirectories(expireDays);
      }
    }
    catch (ImagingException e)
    {
      logger.log(Level.SEVERE, "Input agent cleanup failed", e);
    }
  }

  private void timedCheck()
  {
    checkForWork();
    try
    {
      synchronized (this)
      {
        if (active)
          timer.schedule(this::timedCheck, new IpmSystemConfig().getCheckInterval(), TimeUnit.MINUTES);
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input agent timer could not be set", e);
    }
  }

  /**
   * Files one job in a session of the agent user.
   */
  private void fileJob(InputJob job)
  {
    InProcessServicesFactory servicesFactory = null;
    InputSource source = null;
    InputSourceParser parser = null;
    boolean started = false;
    SystemManager systemManager = new SystemManager();
    FilingStateEJB state = null;
    Batch batch = null;
    try
    {
      servicesFactory = login();
      SessionData sessionData = servicesFactory.getSessionData();
      BatchServiceImpl batchService = new BatchServiceImpl(sessionData);
      source = loadSource(job.getJobInputSource());

      Input input;
      try
      {
        input = servicesFactory.getInputService().getInput(new NameId(job.getInputId()),
          Input.SectionSet.of(Input.SectionFlag.NAME, Input.SectionFlag.PROPERTIES, Input.SectionFlag.MAPPINGS,
                              Input.SectionFlag.SOURCE_PROPERTIES));
      }
      catch (ImagingException e)
      {
        if (!"TCM-00026".equals(e.getExceptionCode()))
          throw e;
        // the input was deleted since the job started
        logger.warning("Input " + job.getInputId() + " of job " + job.getJobDataSource() + " no longer exists");
        source.cancelJob(job);
        return;
      }
      Application application = servicesFactory.getApplicationService().getApplication(
        input.getMappings().getApplication(),
        Application.SectionSet.of(Application.SectionFlag.NAME, Application.SectionFlag.PROPERTIES,
                                  Application.SectionFlag.FIELDDEFINITIONS));

      // resume a job that was interrupted, in its batch
      try
      {
        state = systemManager.loadFilingStateForDataSource(job.getJobDataSource(), input.toNameId());
        batch = batchService.getBatch(state.getBatchID());
      }
      catch (NoResultException e)
      {
        state = null;
      }
      catch (ImagingException e)
      {
        batch = null;
      }
      if (batch == null || batch.getCurrentState() != Batch.BatchState.OPEN)
      {
        batch = batchService.createBatch(application.toNameId(), input.toNameId());
        if (state == null)
          state = new FilingStateEJB();
        state.setAppId(application.toNameId());
        state.setInputId(input.toNameId());
        state.setInputSourceName(job.getJobInputSource());
        state.setJobDataSource(job.getJobDataSource());
        state.setBatchID(batch.getBatchId());
        state.setDocumentNumber(0);
        state.setGoodDocCount(0);
        systemManager.saveFilingState(state);
      }
      job.setBatchID(batch.getBatchId());

      parser = source.createParser();
      parser.startFiling(input, application, job);
      started = true;

      InputSourceParser.FilingResult result = fileRecords(job, input, application, batch, parser, state,
                                                          batchService, new DocumentServiceImpl(sessionData));
      parser.finishFiling(result);
      finishBatch(batchService, batch);
      systemManager.deleteFilingState(state);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " failed", e);
      retryOrAbort(job, source, parser, started, e, systemManager, state, batch);
    }
    finally
    {
      if (parser != null)
      {
        try
        {
          parser.close();
        }
        catch (ImagingException e)
        {
          logger.log(Level.FINE, "Closing the parser of " + job.getJobDataSource(), e);
        }
      }
      logout(servicesFactory);
      removePending(job);
    }
  }

  /**
   * Files the records of the job that were not filed before; a record that fails is handed to
   * the parser as invalid and filing goes on.
   */
  private InputSourceParser.FilingResult fileRecords(InputJob job, Input input, Application application, Batch batch,
                                                     InputSourceParser parser, FilingStateEJB state,
                                                     BatchServiceImpl batchService,
                                                     DocumentServiceImpl documentService) throws ImagingException
  {
    IpmSystemConfig config = new IpmSystemConfig();
    boolean cleanupFiles = config.getCleanupInputFiles();
    String[] cleanupExclusions = config.getCleanupFileExclusionList();
    SystemManager systemManager = new SystemManager();
    Locale locale = SessionContext.getUserLocale();
    String lastDocumentId = null;
    long recordNumber = 0;
    long goodCount = state.getGoodDocCount();
    long errorCount = 0;

    for (ParsedInput record : parser)
    {
      recordNumber++;
      // a locale line also applies to the records after it when resuming
      if (record.getCommand() == ParsedInput.DocumentCommand.PARSING_LOCALE)
      {
        Locale parsed = toLocale(record.getIndexValues().get(ParsedInput.LOCALE_SETTING));
        if (parsed != null)
          locale = parsed;
        else if (recordNumber > state.getDocumentNumber())
          parser.updateInvalidStore(record, "Locale not valid: " + record.getIndexValues().get(ParsedInput.LOCALE_SETTING));
      }
      if (recordNumber <= state.getDocumentNumber() || record.getCommand() == ParsedInput.DocumentCommand.BLANK_ENTRY ||
          record.getCommand() == ParsedInput.DocumentCommand.PARSING_LOCALE)
        continue;

      try
      {
        String documentId = record.getDocumentId() != null && record.getDocumentId().trim().length() > 0 ?
                            record.getDocumentId().trim() : lastDocumentId;
        switch (record.getCommand())
        {
          case NEW_DOCUMENT:
          {
            List<Document.FieldValue> fieldValues = getFieldValues(record, input, application, locale);
            InputStream stream = parser.getDocumentInputStream(record);
            try
            {
              lastDocumentId = batchService.indexBatchDocument(batch, stream, fieldValues,
                                                               record.getDocumentFileName(), true,
                                                               job.getAssignedTenant());
            }
            finally
            {
              stream.close();
            }
            systemManager.saveBatch(batch);
            if (cleanupFiles && !isExcluded(record.getDocumentFileName(), cleanupExclusions))
            {
              record.putIndexValue(ParsedInput.ORACLE_PARSED_INPUT_DOCUMENT_BATCH_ID, String.valueOf(batch.getBatchId()));
              try
              {
                parser.stageForDelete(record);
              }
              catch (ImagingException e)
              {
                logger.log(Level.WARNING, "Filed image " + record.getDocument() + " could not be held for deletion", e);
              }
            }
            break;
          }
          case ADD_SUPPORTING_CONTENT:
          {
            InputStream stream = parser.getDocumentInputStream(record);
            try
            {
              documentService.setSupportingContentStream(requireDocumentId(documentId),
                record.getIndexValues().get(ParsedInput.SUPPORTING_CONTENT_KEY_SETTING),
                record.getDocumentFileName(), stream);
            }
            finally
            {
              stream.close();
            }
            break;
          }
          case ANNOTATE_DOCUMENT:
          {
            InputStream stream = parser.getDocumentInputStream(record);
            try
            {
              documentService.setAnnotations(requireDocumentId(documentId),
                new DataHandler(new ByteArrayDataSource(stream, "text/xml")));
            }
            finally
            {
              stream.close();
            }
            break;
          }
          case WF_INJECT_DOC:
            documentService.submitToWorkflow(requireDocumentId(documentId), batch.getBatchId());
            break;
          default:
            break;
        }
        goodCount++;
      }
      catch (Exception e)
      {
        errorCount++;
        logger.log(Level.FINE, "Input record " + recordNumber + " of " + job.getJobDataSource() + " failed", e);
        parser.processInvalidDocument(record, e);
      }
      state.setDocumentNumber(recordNumber);
      state.setGoodDocCount(goodCount);
      systemManager.saveFilingState(state);
    }

    if (goodCount == 0)
      return InputSourceParser.FilingResult.NO_VALID_INDEXES;
    return errorCount == 0 ? InputSourceParser.FilingResult.COMPLETE_SUCCESS :
           InputSourceParser.FilingResult.PARTIAL_SUCCESS;
  }

  /**
   * After a job failed as a whole: it is sent to the input filing queue to be retried later, or,
   * when it was retried as often as configured, aborted.
   */
  private void retryOrAbort(InputJob job, InputSource source, InputSourceParser parser, boolean started,
                            Exception cause, SystemManager systemManager, FilingStateEJB state, Batch batch)
  {
    try
    {
      Integer retries = (Integer)job.getCustomValue(RETRY_COUNT_KEY);
      int retryCount = retries == null ? 0 : retries;
      if (source != null && retryCount < new IpmSystemConfig().getInputAgentRetryCount())
      {
        if (parser != null)
          parser.close();
        job.setCustomValue(RETRY_COUNT_KEY, retryCount + 1);
        JMSPublisher.getInstance().sendInputFiling(job, getPriority(job));
        return;
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " could not be queued for a retry", e);
    }

    try
    {
      if (started)
        parser.abortFiling(cause);
      else if (source != null)
        source.cancelJob(job);
      if (batch != null)
        finishBatch(new BatchServiceImpl(SessionContext.getSessionData()), batch);
      if (state != null && state.getId() != null)
        systemManager.deleteFilingState(state);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " could not be aborted", e);
    }
  }

  /**
   * Closes a batch that holds documents and removes an empty one.
   */
  private void finishBatch(BatchServiceImpl batchService, Batch batch) throws ImagingException
  {
    Integer documentCount = batch.getSuccessfulDocCount();
    if (documentCount != null && documentCount > 0)
      batchService.commitBatch(batch);
    else
      batchService.removeEmptyBatch(batch.getBatchId());
  }

  /**
   * The field values of a new document: for each mapping, the value of its column converted to
   * the field type (numbers and dates as written in the parsing locale, dates in the date format
   * of the mapping if it has one), or the default of the field for an empty column when the
   * mapping says so.
   */
  private List<Document.FieldValue> getFieldValues(ParsedInput record, Input input, Application application,
                                                   Locale locale) throws ParseException
  {
    List<Document.FieldValue> fieldValues = new ArrayList<Document.FieldValue>();
    for (Input.FieldMap mapping : input.getMappings().getPrimaryMappings())
    {
      Application.FieldDefinition field = findField(application, mapping.getApplicationField());
      if (field == null)
        continue;
      String text = record.getIndexValues().get(mapping.getInputSection());
      Object value;
      if (text == null || text.length() == 0)
      {
        if (!mapping.getUseDefault() || field.getDefaultValue() == null)
          continue;
        value = field.getDefaultValue();
      }
      else
      {
        value = parseValue(text, field.getType(), mapping.getDateFormat(), locale);
      }
      fieldValues.add(new Document.FieldValue(field, value));
    }
    return fieldValues;
  }

  private Object parseValue(String text, FieldType type, String dateFormat, Locale locale) throws ParseException
  {
    Format format;
    switch (type)
    {
      case NUMBER:
        format = NumberFormat.getIntegerInstance(locale);
        ((NumberFormat)format).setParseIntegerOnly(true);
        break;
      case DECIMAL:
      case FLOAT:
        format = NumberFormat.getNumberInstance(locale);
        ((DecimalFormat)format).setParseBigDecimal(true);
        break;
      case DATE:
      case DATETIME:
        if (dateFormat != null && dateFormat.length() > 0)
          format = new SimpleDateFormat(dateFormat, locale);
        else if (type == FieldType.DATE)
          format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        else
          format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        ((DateFormat)format).setLenient(false);
        break;
      default:
        return text;
    }
    ParsePosition position = new ParsePosition(0);
    Object value = format.parseObject(text.trim(), position);
    if (value == null || position.getIndex() != text.trim().length())
      throw new ParseException("The value " + text + " is not a valid " + type + " value", position.getErrorIndex());
    if (type == FieldType.NUMBER)
      return Long.valueOf(((Number)value).longValue());
    if (type == FieldType.DECIMAL || type == FieldType.FLOAT)
      return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    return value;
  }

  private static Application.FieldDefinition findField(Application application, NameId fieldId)
  {
    for (Application.FieldDefinition field : application.getFieldDefinitions())
    {
      if (field.getId() == fieldId.getId() ||
          (fieldId.getName() != null && field.getName().equalsIgnoreCase(fieldId.getName())))
        return field;
    }
    return null;
  }

  /**
   * The locale of a locale line ("en-us" or "en_US"); null if it names none.
   */
  private static Locale toLocale(String tag)
  {
    if (tag == null || tag.trim().length() == 0)
      return null;
    Locale locale = Locale.forLanguageTag(tag.trim().replace('_', '-'));
    return locale.getLanguage().length() == 0 ? null : locale;
  }

  private static boolean isExcluded(String fileName, String[] exclusions)
  {
    for (String exclusion : exclusions)
    {
      if (exclusion.trim().equalsIgnoreCase(fileName))
        return true;
    }
    return false;
  }

  private static String requireDocumentId(String documentId) throws ImagingException
  {
    if (documentId == null)
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00007", new String[0]);
    return documentId;
  }

  private static int getPriority(InputJob job)
  {
    Integer priority = (Integer)job.getCustomValue(PRIORITY_KEY);
    return priority == null ? 4 : priority;
  }

  private List<InputSource> getSources()
  {
    List<InputSource> sources = new ArrayList<InputSource>();
    synchronized (loader)
    {
      for (InputSource source : loader)
        sources.add(source);
    }
    return sources;
  }

  private InputSource loadSource(String sourceName) throws ImagingException
  {
    synchronized (loader)
    {
      return loader.loadInputSource(sourceName);
    }
  }

  private void removePending(InputJob job)
  {
    synchronized (pendingJobs)
    {
      pendingJobs.remove(job);
    }
  }

  /**
   * Logs the agent user in and binds the session to this thread.
   */
  private static InProcessServicesFactory login() throws ImagingException
  {
    InProcessServicesFactory servicesFactory =
      (InProcessServicesFactory)ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
    SessionContext.getThreadLocal().set(servicesFactory.getSessionData());
    return servicesFactory;
  }

  private static void logout(ServicesFactory servicesFactory)
  {
    SessionContext.getThreadLocal().remove();
    if (servicesFactory != null)
    {
      try
      {
        servicesFactory.logout();
      }
      catch (ImagingException e)
      {
        logger.log(Level.FINE, "Input agent logout failed", e);
      }
    }
  }

  private static Thread daemon(Runnable runnable, String name)
  {
    Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    return thread;
  }

  /**
   * A job waiting for filing; the job of the more urgent input goes first, then the older one.
   */
  private class FilingTask implements Runnable, Comparable<FilingTask>
  {
    private final InputJob job;
    private final long sequence = jobSequence.incrementAndGet();

    FilingTask(InputJob job)
    {
      this.job = job;
    }

    public void run()
    {
      fileJob(job);
    }

    public int compareTo(FilingTask other)
    {
      int byPriority = Integer.compare(getPriority(other.job), getPriority(job));
      return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }
  }
}
