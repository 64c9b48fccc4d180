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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.batch.BatchServiceImpl;
import oracle.imaging.common.IpmEntityManager;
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
 * The input agent. Every check interval (unless the agent is disabled) it looks, for each online
 * input, for the data blocks (e.g. input files) its input sources offer, starts a job for each,
 * keeps the job's filing state and sends it to the input filing queue with the priority of its
 * input. The listener of the queue hands each job to fileJob: each record of the job creates a
 * document in a batch of the input (or adds supporting content, annotations, or a workflow
 * submission). The filing state records the progress, so that a job that fails as a whole is
 * sent to the queue again and resumes where it stopped; after the configured number of retries
 * it is aborted. The jobs of an input that are queued or being filed are those with a filing
 * state.
 */
public class InputAgentImpl extends IpmEntityManager implements InputAgentLocal
{
  /** Custom value of a job: how many times it was retried. */
  public static final String RETRY_COUNT_KEY = "InputAgentRetryCount";

  /** Custom value of a job: the priority of its input. */
  public static final String PRIORITY_KEY = "InputAgentPriority";

  private static final Logger logger = Logger.getLogger("oracle.imaging.service");

  /**
   * One agent per class loader, created on first use under the class lock.
   */
  private static InputAgentImpl instance;

  private InputSourceLoader loader;
  private ScheduledExecutorService timer;
  /**
   * Volatile, because cleanupInputFiles reads it from the cleanup thread without this lock.
   */
  private volatile boolean active;

  private InputAgentImpl()
  {
    super(PersistenceUnit.IPMDB);
  }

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
    // Every source's store is set up before the timer exists, so the first check finds the sources
    // ready.
    for (InputSource source : loader)
    {
      source.initStore();
    }
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "InputAgentTimer");
      thread.setDaemon(true);
      return thread;
    });
    // Set before scheduling; checkForWork returns 0 while this is false.
    active = true;
    // A delay of 0 runs the first check at once, on the timer thread.
    timer.schedule(this::timedCheck, 0, TimeUnit.MINUTES);
    logger.info("Input agent started");
  }

  /**
   * Stops the agent's timer and closes its input sources; queued jobs stay in the queue.
   */
  public synchronized void shutdown()
  {
    if (!active)
      return;
    // Cleared first, so that timedCheck, which tests the flag under this lock, does not schedule
    // another check.
    active = false;
    timer.shutdownNow();
    // The loader lock keeps close from running while another thread walks the sources.
    synchronized (loader)
    {
      loader.close();
    }
    logger.info("Input agent stopped");
  }

  public List<DataBlock> listAvailableJobs(Input input) throws ImagingException
  {
    List<DataBlock> blocks = new ArrayList<DataBlock>();
    synchronized (loader)
    {
      for (InputSource source : loader)
        blocks.addAll(source.listAvailableDataBlocks(input));
    }
    return blocks;
  }

  public List<String> listAvailableInputSources() throws ImagingException
  {
    // A fresh loader, so the sources can be listed without the agent being started.
    return new InputSourceLoader().listInputSources();
  }

  /**
   * Starts a job for each data block offered for an online input and queues it for filing.
   *
   * @return the number of jobs queued
   */
  public synchronized int checkForWork()
  {
    if (!active)
      return 0;
    int jobCount = 0;
    InProcessServicesFactory servicesFactory = null;
    try
    {
      // A disabled agent queues nothing, but the timer keeps checking.
      if (new IpmSystemConfig().getDisableInputAgent())
        return 0;
      servicesFactory = login();
      SystemManager systemManager = new SystemManager();
      List<Input> inputs = servicesFactory.getInputService().getOnlineInputs();
      synchronized (loader)
      {
        for (Input input : inputs)
        {
          for (InputSource source : loader)
          {
            for (DataBlock block : source.listAvailableDataBlocks(input))
            {
              InputJob job = source.initJob(block);
              int priority = input.getProperties().getPriority();
              // Kept on the job, so that a retry is queued with the same priority.
              job.setCustomValue(PRIORITY_KEY, priority);
              FilingStateEJB state = new FilingStateEJB();
              state.setAppId(input.getMappings().getApplication());
              state.setInputId(input.toNameId());
              state.setInputSourceName(job.getJobInputSource());
              state.setJobDataSource(job.getJobDataSource());
              // The state is saved before the job is sent, so the listener finds it and
              // countJobsInQueueForInput counts the job as soon as it is queued.
              systemManager.saveFilingState(state);
              try
              {
                JMSPublisher.getInstance().sendInputFiling(job, priority);
              }
              catch (ImagingException e)
              {
                // A failed send removes the state and resets the job, so the block is offered
                // again at the next check. Rethrowing ends this check; blocks not yet reached wait
                // for the next one.
                systemManager.deleteFilingState(state);
                source.resetJob(job, null);
                throw e;
              }
              jobCount++;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Nothing escapes to timedCheck, so the next check is always scheduled.
      logger.log(Level.SEVERE, "Input agent check for work failed", e);
    }
    finally
    {
      // Runs also when login failed; logout accepts null.
      logout(servicesFactory);
    }
    return jobCount;
  }

  /**
   * Counts the jobs of the input that are queued or being filed.
   */
  public int countJobsInQueueForInput(NameId input) throws ImagingException
  {
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      // A JPQL COUNT gives a Long, so it is read as a Number.
      return ((Number)em.createQuery("SELECT COUNT(o) FROM FilingStateEJB o WHERE o.inputId.id = :inputId")
                        .setParameter("inputId", input.getId()).getSingleResult()).intValue();
    }
    catch (PersistenceException e)
    {
      // Only persistence failures are converted; other exceptions pass through unchanged.
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
    }
    finally
    {
      closeEntityManager(em);
    }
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
      // The cleanup timer runs apart from this agent, so a stopped agent is checked for here.
      if (!active || !config.getCleanupInputFiles())
        return;
      int expireDays = config.getCleanupExpireDays();
      synchronized (loader)
      {
        for (InputSource source : loader)
        {
          source.cleanupHoldingDirectories(expireDays);
          source.cleanupProcessedDirectories(expireDays);
        }
      }
    }
    catch (ImagingException e)
    {
      logger.log(Level.SEVERE, "Input agent cleanup failed", e);
    }
  }

  private void timedCheck()
  {
    // checkForWork catches its own failures, so the next check below is always reached.
    checkForWork();
    try
    {
      synchronized (this)
      {
        // The interval is read on every pass, so a configuration change applies from the next
        // check. The delay counts from the end of a check.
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
   * Files one job taken from the input filing queue, in a session of the agent user.
   */
  public void fileJob(InputJob job)
  {
    InProcessServicesFactory servicesFactory = null;
    InputSource source = null;
    InputSourceParser parser = null;
    boolean started = false;
    SystemManager systemManager = new SystemManager();
    FilingStateEJB state = null;
    Batch batch = null;
    BatchServiceImpl batchService = null;
    try
    {
      servicesFactory = login();
      SessionData sessionData = servicesFactory.getSessionData();
      batchService = new BatchServiceImpl(sessionData);
      // When the source cannot be loaded, source stays null and retryOrAbort aborts the job
      // without a retry.
      source = loadSource(job.getJobInputSource());
      Input input = servicesFactory.getInputService().getInput(new NameId(job.getInputId()),
        Input.SectionSet.of(Input.SectionFlag.NAME, Input.SectionFlag.PROPERTIES, Input.SectionFlag.MAPPINGS,
                            Input.SectionFlag.SOURCE_PROPERTIES));
      Application application = servicesFactory.getApplicationService().getApplication(
        input.getMappings().getApplication(),
        Application.SectionSet.of(Application.SectionFlag.NAME, Application.SectionFlag.PROPERTIES,
                                  Application.SectionFlag.FIELDDEFINITIONS));

      // the job's state, kept since it was queued: a job filed before goes on after its last
      // record, in its batch while that is open
      try
      {
        state = systemManager.loadFilingStateForDataSource(job.getJobDataSource(), input.toNameId());
        // A batch id of 0 or less means no batch has been made yet.
        if (state.getBatchID() > 0)
          batch = batchService.getBatch(state.getBatchID());
      }
      catch (NoResultException e)
      {
        // This new state is saved below, since batch is still null.
        state = new FilingStateEJB();
        state.setInputId(input.toNameId());
        state.setInputSourceName(job.getJobInputSource());
        state.setJobDataSource(job.getJobDataSource());
      }
      catch (ImagingException e)
      {
        // A batch that cannot be read is replaced by a new one below.
        batch = null;
      }
      // A batch that is not open cannot take more documents. The new batch's id is saved before
      // filing, so a retry uses it.
      if (batch == null || batch.getCurrentState() != Batch.BatchState.OPEN)
      {
        batch = batchService.createBatch(application.toNameId(), input.toNameId());
        // Set here, because a state made above has no application.
        state.setAppId(application.toNameId());
        state.setBatchID(batch.getBatchId());
        systemManager.saveFilingState(state);
      }
      job.setBatchID(batch.getBatchId());

      parser = source.createParser();
      parser.startFiling(input, application, job);
      // From here on, an abort goes through the parser; before this point the source cancels the
      // job.
      started = true;

      InputSourceParser.FilingResult result = fileRecords(job, input, application, batch, parser, state,
                                                          batchService, new DocumentServiceImpl(sessionData));
      parser.finishFiling(result);
      // The batch is finished before the state is deleted, so a failure here keeps the state and a
      // retry resumes after the last record.
      finishBatch(batchService, batch);
      systemManager.deleteFilingState(state);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " failed", e);
      // Covers every step from login to deleting the state.
      retryOrAbort(job, source, parser, started, e, batchService, batch);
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
          // A failed close is only logged, so it does not hide how the job ended.
          logger.log(Level.FINE, "Closing the parser of " + job.getJobDataSource(), e);
        }
      }
      logout(servicesFactory);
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
    // Blank and locale lines are counted too, so the numbering matches the saved document number
    // on a resume.
    long recordNumber = 0;
    // The good count carries over from earlier runs; the error count starts at 0 and covers this
    // run only.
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
      // Records up to the saved number were handled in an earlier run. Blank and locale lines are
      // skipped without saving the state.
      if (recordNumber <= state.getDocumentNumber() || record.getCommand() == ParsedInput.DocumentCommand.BLANK_ENTRY ||
          record.getCommand() == ParsedInput.DocumentCommand.PARSING_LOCALE)
        continue;

      try
      {
        // A record without an id applies to the last document created in this run. After a resume
        // that starts as null, so such a record fails in requireDocumentId.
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
              // Closed also when indexing fails.
              stream.close();
            }
            // Saved after each document, so a resumed job continues with the batch as stored.
            systemManager.saveBatch(batch);
            if (cleanupFiles && !isExcluded(record.getDocumentFileName(), cleanupExclusions))
            {
              // The batch id is put on the record, so that the held image can be traced to its
              // batch.
              record.putIndexValue(ParsedInput.ORACLE_PARSED_INPUT_DOCUMENT_BATCH_ID, String.valueOf(batch.getBatchId()));
              try
              {
                parser.stageForDelete(record);
              }
              catch (ImagingException e)
              {
                // The document stays filed and counts as good.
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
        // A failed record does not stop the job.
        parser.processInvalidDocument(record, e);
      }
      // Saved after every attempted record, good or bad, so a resume starts after it and never
      // files it twice.
      state.setDocumentNumber(recordNumber);
      state.setGoodDocCount(goodCount);
      systemManager.saveFilingState(state);
    }

    // No good record at all gives NO_VALID_INDEXES even with no errors; 3 good and 1 error give
    // PARTIAL_SUCCESS.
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
                            Exception cause, BatchServiceImpl batchService, Batch batch)
  {
    try
    {
      Integer retries = (Integer)job.getCustomValue(RETRY_COUNT_KEY);
      // There is no count before the first retry.
      int retryCount = retries == null ? 0 : retries;
      // With a configured count of 3, failures at counts 0, 1 and 2 are queued again and the
      // fourth is aborted. Without a source, the job is aborted at once.
      if (source != null && retryCount < new IpmSystemConfig().getInputAgentRetryCount())
      {
        // The parser is closed before the job can reach another listener.
        if (parser != null)
          parser.close();
        job.setCustomValue(RETRY_COUNT_KEY, retryCount + 1);
        JMSPublisher.getInstance().sendInputFiling(job, getPriority(job));
        // The filing state is kept, so the retry resumes after the last record.
        return;
      }
    }
    catch (Exception e)
    {
      // When the job cannot be queued again, it is aborted below.
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " could not be queued for a retry", e);
    }

    try
    {
      if (started)
        parser.abortFiling(cause);
      else if (source != null)
        source.cancelJob(job);
      // The batch is committed if it holds documents, and removed otherwise.
      if (batch != null)
        finishBatch(batchService, batch);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Input job " + job.getJobDataSource() + " could not be aborted", e);
    }
    EntityManager em = null;
    try
    {
      em = openEntityManager();
      em.getTransaction().begin();
      // Every state of this data source and input goes, so the job no longer counts as queued.
      em.createNamedQuery("FilingStateEJB.deleteAllBySourceAndInputId").setParameter("sourceName", job.getJobDataSource())
        .setParameter("inputId", job.getInputId()).executeUpdate();
      em.getTransaction().commit();
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "The filing state of input job " + job.getJobDataSource() + " could not be deleted", e);
    }
    finally
    {
      closeEntityManager(em);
    }
  }

  /**
   * Closes a batch that holds documents and removes an empty one.
   */
  private void finishBatch(BatchServiceImpl batchService, Batch batch) throws ImagingException
  {
    Integer documentCount = batch.getSuccessfulDocCount();
    // A null count is treated as an empty batch.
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
      String text = record.getIndexValues().get(mapping.getInputSection());
      if (field == null)
      {
        // a field the application does not have: the document service refuses the record
        Document.FieldValue unknown = new Document.FieldValue(mapping.getApplicationField().getName(), text);
        unknown.setId(mapping.getApplicationField().getId());
        fieldValues.add(unknown);
        continue;
      }
      Object value;
      if (text == null || text.length() == 0)
      {
        // An empty column gives the field's default only when the mapping asks for it and a
        // default exists; otherwise the field is left out.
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
        // Other types keep the text untrimmed.
        return text;
    }
    ParsePosition position = new ParsePosition(0);
    Object value = format.parseObject(text.trim(), position);
    // The whole trimmed text must be consumed: "12abc" parses as 12 but is refused here.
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
      // Matched by id, or by name ignoring case when the mapping gives a name.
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
    // "en_us" becomes "en-us", giving en_US. A tag from which no language can be read gives null.
    Locale locale = Locale.forLanguageTag(tag.trim().replace('_', '-'));
    return locale.getLanguage().length() == 0 ? null : locale;
  }

  private static boolean isExcluded(String fileName, String[] exclusions)
  {
    for (String exclusion : exclusions)
    {
      // Names are compared whole, ignoring case, with no wildcards.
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
    // A job without a stored priority is queued again with 4.
    return priority == null ? 4 : priority;
  }

  private InputSource loadSource(String sourceName) throws ImagingException
  {
    // The loader lock keeps shutdown's close from running during the lookup.
    synchronized (loader)
    {
      return loader.loadInputSource(sourceName);
    }
  }

  /**
   * Logs the agent user in and binds the session to this thread as the outermost operation, so
   * that the services called on it leave it bound.
   */
  private static InProcessServicesFactory login() throws ImagingException
  {
    InProcessServicesFactory servicesFactory =
      (InProcessServicesFactory)ServicesFactory.login(new AgentUserToken(), Locale.getDefault());
    SessionData sessionData = servicesFactory.getSessionData();
    // Lock, enter the operation, then bind; logout undoes these steps in reverse order.
    sessionData.lock();
    sessionData.enteringServiceOperation();
    SessionContext.getThreadLocal().set(sessionData);
    return servicesFactory;
  }

  private static void logout(InProcessServicesFactory servicesFactory)
  {
    // Unbound first, so the thread keeps no session even when logout fails. With a null factory
    // this is the only step.
    SessionContext.getThreadLocal().remove();
    if (servicesFactory != null)
    {
      servicesFactory.getSessionData().exitingServiceOperation();
      servicesFactory.getSessionData().unlock();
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
}
