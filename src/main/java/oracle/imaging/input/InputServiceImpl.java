package oracle.imaging.input;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Batch;
import oracle.imaging.Definition;
import oracle.imaging.Definition.Security;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Input.Ability;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.Input.StateFlag;
import oracle.imaging.Input.StateUpdate;
import oracle.imaging.InputAgentException;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.AgentUtils;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.input.inputagent.InputAgent;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.InputValidator;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Implementations of Input Service SOAP methods.
 */
public class InputServiceImpl extends BaseServiceImpl implements InputService
{
  private DefinitionManager<Input> definitionManager = new DefinitionManager<Input>(Input.class);
  
  private InputServiceUtils utils = new InputServiceUtils(new DefinitionManager<Application>(Application.class));

  private DefinitionManager<Application> appDefinitionManager = new DefinitionManager<Application>(Application.class);
  
  private PolicyManager policyManager = PolicyManager.getInstance();
 
  public InputServiceImpl()
  {
    super();

  }

  public InputServiceImpl(WebServiceContext wsContext)
  {
    super(wsContext);

  }

  public InputServiceImpl(SessionData sessionData)
  {
    super(sessionData);

  }

  @Override
  public NameId createInput(Input input, boolean ignoreSecurity) throws ImagingException
  {
    // Opens a timing log point that every path must close in the finally block, including the
    // exception paths.
    TimingLogPoint logPoint = enterServiceOperation("createInput");

    try
    {
      //check the system permission to create inputs
      SystemManager systemManager = new SystemManager();
      // The system-level create permission is checked before any validation, so an unauthorised
      // caller never learns whether the input itself is valid.
      if (!systemManager.getPermissions(SystemSecurity.SystemArea.INPUTS).getCreate())
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }

      // Validation runs before the priority is forced and before the mappings are synced. A null
      // input therefore fails here with TCM-04016 rather than with a null dereference below.
      validateCreateInput(input, ignoreSecurity);

      // Set default priority to 1
      input.getProperties().setPriority(1);

      //Sync the Input data to the target Application's field mappings
      utils.syncInputToApplication(input);

      // Get NameId directly from manager
      NameId inputNameId = definitionManager.storeDefinitionIgnoreSecurity(input, null, ignoreSecurity);

      // Copies the stored id back onto the caller's object so the caller can keep using it after
      // the call.
      input.setId(inputNameId.getId());

      return inputNameId;
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }

  public NameId createInput(Input input) throws ImagingException
  {
    return createInput(input, false);
  }

  public void deleteInput(NameId nameId) throws ImagingException
  {
    String methodName = "deleteInput";
    // Deletion is refused if the input is missing (TCM-00026), if the caller lacks delete
    // permission (TCM-06002), or if any batch is still open against it (TCM-04045). In a live run
    // it is also refused while the input agent has queued jobs for it (TCM-04046).
    TimingLogPoint logPoint = enterServiceOperation("deleteInput");

    EntityManager em = null;

    try
    {
      DefinitionManager.validateNameId(nameId);
      
      em = definitionManager.openEntityManager();
      Input input = definitionManager.findDefinition(em, nameId, false);

      if (input == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }

      if (!input.getPermissions().getDelete())
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }

      // Check to see if the input is in use; if there are open batches
      // against it, report them back to the caller, otherwise allow the delete
      SystemManager sm = new SystemManager();
      List<Batch> openBatches = sm.listOpenBatchesAgainstInput(input.toNameId());
      // A null batch list is treated as "in use", and the message then reports a count of 0.
      if (openBatches == null || openBatches.size() > 0)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04045", new String[] { input.getName(),
                                                                               String.valueOf(openBatches == null ? 0 : openBatches.size()) });
      }

      // Has an input agent accessed this input, and still has work in queue?
      if (SessionContext.getSessionData().isLiveRun(InputServiceImpl.class, methodName))
      {
        InputAgent proxyObj = AgentUtils.loadInputAgent();
        if (proxyObj.countJobsInQueueForInput(nameId) > 0)
        {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-04046", new String[] { input.getName() });
        }
      }

      // Deletes through the same entity manager that loaded the input, so the entity stays
      // managed. That manager is closed in the finally block on every path.
      definitionManager.deleteDefinition(em, input);
    }
    catch (DatabaseException e)
    {
      // Database and persistence failures are both mapped to TCM-00777 so callers see a single
      // error code.
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
    }
    catch (PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-00777", new String[0]);
    }
    finally
    {
      definitionManager.closeEntityManager(em);
      this.exitServiceOperation(logPoint);
    }
  }

  /**
   * @see oracle.imaging.InputService#getInput(oracle.imaging.NameId,
   * oracle.imaging.Input.SectionSet) 
   */
  @Override
  public Input getInput(NameId nameId, SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getInput");

    try
    {
      DefinitionManager.validateNameId(nameId);
      // The section set is validated before any load. getSingleInput relies on this and does not
      // revalidate it.
      utils.validateSectionSet(sectionSet, false);
      DefinitionManager.validateNameId(nameId); 

      Input input = getSingleInput(nameId, sectionSet);

      if (input == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }
      return input;
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }

  /**
   * @see oracle.imaging.InputService#getInputs(java.util.List,
   * oracle.imaging.Input.SectionSet)
   */
  public List<Input> getInputs(List<NameId> nameIds, SectionSet sectionSet) throws ImagingException
  {
    // Unknown ids are skipped silently, so the returned list can be shorter than nameIds and does
    // not line up with it by index.
    TimingLogPoint logPoint = enterServiceOperation("getInputs");

    try
    {
      DefinitionManager.validateNameIds(nameIds);
      
      utils.validateSectionSet(sectionSet, false);

      List<Input> inputList = new ArrayList<Input>();
      for (NameId nameId : nameIds)
      {
        Input input = getSingleInput(nameId, sectionSet);
        if (input != null)
          inputList.add(input);
      }

      return inputList;
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }

  /**
   * @see oracle.imaging.InputService#getOnlineInputs() 
   */   
  public List<Input> getOnlineInputs() throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getOnlineInputs");
    try
    {
      // retrieve all online inputs 
      List<NameId> inputNameIds = definitionManager.listDefinitions(DefinitionManager.Ability.ONLINE);
      List<Input> inputs = new ArrayList<Input>();
      
      for (NameId inputNameId : inputNameIds)
      {
        // Retrieves each input again by NameId, which costs one lookup per online input on top of
        // the listing.
        inputs.add(definitionManager.retrieveDefinition(inputNameId, false));
      }
      
      return inputs;
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * @see oracle.imaging.InputService#listSampleDataSources(java.lang.String)
   */
  public List<String> listSampleDataSources(String inputSourceName) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("listSampleDataSources");
    try
    {
      InputSource src = utils.loadInputSource(inputSourceName);
      return src.listSampleDataBlocks();
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }

  @Override
  public List<NameId> listInputs(Ability ability) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("listInputs");
    try
    {
      List<NameId> inputsList = null;
      // The service enum is mapped to the manager enum by constant name. Both enums must therefore
      // keep matching constant names, or valueOf throws IllegalArgumentException.
      inputsList = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));
      return inputsList;
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }

  @Override
  public void modifyInput(Input input, SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("modifyInput");
    try
    {
      // The true flag here differs from the false used by the read paths.
      utils.validateSectionSet(sectionSet, true);
      
      Input existingInput = definitionManager.retrieveDefinition(input.toNameId(), true);

      if (existingInput == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }

      // copy over fields to existing object (except read-only)
      Input mergedInput = utils.mergeSections(input, existingInput, sectionSet);

      // validate the changes
      validateModifyInput(existingInput, mergedInput, sectionSet);

      // Sync the Input data to the target Application's field mappings
      if (sectionSet.contains(Input.SectionFlag.MAPPINGS))
        utils.syncInputToApplication(input);

      definitionManager.modifyDefinition(mergedInput, null);
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }
  
  public void modifyState(NameId input, StateUpdate update) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("modifyState");
    try
    {
      // A null update or a null value is rejected with TCM-04049 before the input is even looked
      // up.
      if (update == null || update.getValue() == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04049", new String[0]);
      }
      
      DefinitionManager.validateNameId(input);
      Input targetInput =  definitionManager.retrieveDefinition(input, false);
      
      if (targetInput == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }
      
      if (!targetInput.getPermissions().getModify())
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }
      
      // Wraps the single update in an array so both entry points share one validation and save
      // path.
      updateInputStates(targetInput, new StateUpdate[]{update});
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  
  }
  
  public void modifyStates(NameId id, StateUpdate[] updates) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("modifyStates");
    try
    {
      DefinitionManager.validateNameId(id);
      
      Input targetInput =  definitionManager.retrieveDefinition(id, false);
  
      if (targetInput == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }
      
      if (!targetInput.getPermissions().getModify())
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }
      
      // A null updates array is not checked here, and iterating over it in updateInputStates would
      // throw.
      updateInputStates(targetInput, updates);
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }
  
  /**
   * @see oracle.imaging.InputService#getDataSourceContent(Input, String, int, int)
   */    
  public List<String> getDataSourceContent(Input parsingInput, String dataSource, int startPosition, int sampleRange) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getDataSourceContent");
    
    try
    {
      if(parsingInput == null)
      {  
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]); 
      }
      
      if(parsingInput.getSourceProperties() == null)
      {  
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]); 
      }
      
      if(parsingInput.getSourceProperties().getInputSource() == null)
      {  
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04006", new String[0]); 
      }
      
      InputSource src = utils.loadInputSource(parsingInput.getSourceProperties().getInputSource());
      
      return src.getInputSample(parsingInput, dataSource, startPosition, sampleRange);
    }
    catch (InputAgentException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-04048", new String[]{dataSource});                        
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }
  /**
   * @see oracle.imaging.InputService#getInputSectionsForDataSource(Input, boolean, int, int) 
   */    
  public List<String> getInputSectionsForDataSource(Input inputInfo, boolean useSampleSource, int startPosition, int endPosition)  throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getInputSectionsForDataSource");

    try
    {
      if(inputInfo == null)
      {  
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]); 
      }
      
      if(inputInfo.getSourceProperties() == null)
      {  
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]); 
      }

      InputSource src = utils.loadInputSource(inputInfo.getSourceProperties().getInputSource());
      InputSourceParser parser = src.createParser();    
      List<String> sections = parser.getDataSourceInputSections(inputInfo, useSampleSource, startPosition, endPosition);
      // The parser is closed only when parsing succeeds.
      parser.close();
      return sections;
    }
    catch (InputAgentException e)
    {
      throw e.convertToImagingException(SessionContext.getUserLocale()); 
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }
  }
  
  /**
   * @see oracle.imaging.InputService#saveSampleDataSource(String, 
   *                                                       javax.activation.DataHandler, java.lang.String)
   */
  public void saveSampleDataSource(String inputSource, DataHandler sampleData, String sampleName) 
  throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("saveSampleDataSource");
    
    try
    {
      InputSource src = utils.loadInputSource(inputSource);  
      src.saveSampleDataBlock(sampleData, sampleName);
    }
    finally
    {
      this.exitServiceOperation(logPoint);
    }

  }

  /**
   * Retrieve a single input for the given nameId.
   * @param nameId Identity of input to retrieve.
   * @param sectionSet Only the sections in this set will be included.
   * @return Input object, or null if no input found for the given nameId.
   * @throws ImagingException
   */
  private Input getSingleInput(NameId nameId, SectionSet sectionSet) throws ImagingException
  {
    Input returnInput = null;
    // Flags for whether to load security or history rows
    // Assume all sections already validated
    boolean loadHistory = sectionSet.contains(Input.SectionFlag.HISTORY);
    boolean loadSecurity = sectionSet.contains(Input.SectionFlag.SECURITY);
  
    EntityManager em = null;
    
    try
    {
      em = definitionManager.openEntityManager();
      returnInput = definitionManager.retrieveDefinition(em, nameId, loadSecurity, loadHistory);
      if (returnInput != null)
      {
        // Copy only required flags to output
        this.utils.copySections(returnInput, sectionSet);
        if(sectionSet.contains(Input.SectionFlag.SECURITY))
        {
          // Get the list of security items and ensure that all security
          // definitions exist 
          List<Security> securityList = returnInput.getSecurity();
          // Makes sure every policy item referenced by the input exists before it is returned.
          policyManager.ensureSecurityItems(securityList);
          returnInput.setSecurity(securityList);
        }
      }
      else
      {
        // A missing input is logged at FINER and returned as null. Callers decide whether that is
        // an error.
        logger.log(Level.FINER, "NameId {0}, not found.", nameId.toString());
      }
      
      return returnInput;
    }
    catch (DatabaseException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);
    }
    catch (PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);    
    }
    finally
    {
      definitionManager.closeEntityManager(em);
    }
  }
  
  private void validateCreateInput(Input input, boolean ignoreSecurity)
    throws ImagingException
  {
    if (input == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]);
    }
    
    //Perform uniqueness validation
    definitionManager.performUniqueNameValidation(input, null);

    //Retrieve the target application from the database
    Application targetApp = null;
    // Mappings are optional on create, but if they are present they must name an application
    // (TCM-04050).
    if(input.getMappings() != null)
    {
      if(input.getMappings().getApplication() == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04050", new String[0]);
      }
      targetApp = appDefinitionManager.retrieveDefinition(input.getMappings().getApplication(), false);
    }

    InputSource validateSource = null;
    //Load up the inputSource implementation;
    if(input.getSourceProperties() != null && input.getSourceProperties().getInputSource() != null)
    {
      String inputSource = input.getSourceProperties().getInputSource();

      // The "Control Input Source" has no loadable implementation, so validation runs with a null
      // source. The same rule applies on modify.
      if(inputSource.compareTo("Control Input Source") != 0)
      {
        InputSourceLoader loader = new InputSourceLoader();
        validateSource = loader.loadInputSource(inputSource);
      }
    }

    //Assemble a context instance and run validation.
    validateInput(input, targetApp, validateSource, ignoreSecurity);
  }
  
  /**
   * Validates that all of the sections, fields, and values to be modified are valid.
   * An exception will be thrown if the input does not comply.
   * 
   * @param existingInput Input as it exists in the database.
   * @param mergedInput Input after the modify operation.
   * @param dirtySet Set of sections or fields that will be saved to the database.
   * 
   * @throws ImagingException A validation exception will be thrown onError
   */
  private void validateModifyInput(Input existingInput, Input mergedInput, SectionSet dirtySet) throws ImagingException
  {
    Application targetApp = null;

    //Retrieve the target application from the database
    if(mergedInput.getMappings() != null)
    {
      // The application is looked up from the merged input's mappings, when the merged input has
      // mappings. If the modify removes them, targetApp stays null.
      targetApp = appDefinitionManager.retrieveDefinition(mergedInput.getMappings().getApplication(), true);
    }
    
    validateModifyInput(existingInput, mergedInput, dirtySet, targetApp);
  }
  
  /**
   * Validates that all of the sections, fields, and values to be modified are valid.
   * An exception will be thrown if the input does not comply.
   * 
   * @param existingInput Input as it exists in the database.
   * @param mergedInput Input after the modify operation.
   * @param dirtySet Set of sections or fields that will be saved to the database.
   * 
   * @throws ImagingException A validation exception will be thrown onError
   */
  private void validateModifyInput(Input existingInput, Input mergedInput, SectionSet dirtySet, Application targetApp) throws ImagingException
  {
    //Checks to ensure that the name is unique
    definitionManager.performUniqueNameValidation(mergedInput, existingInput);
    
    //Check to ensure if Security section is dirty, that the user has permission to grant access
    performModifySecurityValidation(dirtySet, existingInput);

    //Attempt to load the input source so that underlying implementation can be validated
    String inputSource = mergedInput.getSourceProperties().getInputSource();
    InputSource validateSource = null;
    if(!inputSource.equals("Control Input Source"))
    {
      try
      {
        InputSourceLoader loader = new InputSourceLoader();
        validateSource = loader.loadInputSource(inputSource);
      }
      catch (InputAgentException e)
      {
        // A source that fails to load is reported as validation error VM-08018 instead of an agent
        // error.
        throw new ValidationException(Validator.newValidationError("VM-08018",
          SessionContext.getUserLocale(), inputSource, e.getLocalizedMessage()));
      }
    }

    //Assemble a context instance and run validation.
    validateInput(mergedInput, targetApp, validateSource);
  }

  /**
   * Convenience method to call validation API. This method only validates
   * non-read-only sections.
   * @param input The input being validated.
   * @param application The application used for value validations.
   * @param source The source used for value validations.
   * @param ignoreSecurity If true, don't validate security.
   * @throws ImagingException Thrown if there validation errors detected.
   */
  public void validateInput(Input input, Application application, InputSource source, boolean ignoreSecurity) throws ImagingException
  {
    InputValidator.Context context = null;

    // Permissions and history are never validated because they are read-only. Security is also
    // skipped when ignoreSecurity is set.
    if(ignoreSecurity)
      context = new InputValidator.Context(SectionSet.allExcept(SectionFlag.PERMISSIONS, SectionFlag.HISTORY, 
                                                                SectionFlag.SECURITY),application,source);
    else
      context = new InputValidator.Context(SectionSet.allExcept(SectionFlag.PERMISSIONS, SectionFlag.HISTORY),
               application,source);
                
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();

    //Run the validators.
    Validator.validate(input, context, validationErrors, InputValidator.class);

    //throw exception if there's an error
    if (validationErrors.size() > 0)
    {
      throw new ValidationException(validationErrors);
    }
  }

  /**
   * Convenience method to call validation API. This method only validates
   * non-read-only sections.
   * 
   * @param input The input being validated.
   * @param application The application used for value validations.
   * @param source The source used for value validations.
   * @throws ImagingException Thrown if there validation errors detected.
   */
  public void validateInput(Input input, Application application, InputSource source) throws ImagingException
  {
    validateInput(input,application,source,false);
  }

  /**
   * Convenience method to validate an import update input with an existing input
   * @param input The input being validated.
   * @param application The application used for value validations.
   * @param source The source used for value validations.
   * @param updateSections Set of sections to update in the input.
   * @throws ImagingException Thrown if there validation errors detected.
   * @return Input object produced by merging
   */
  public Input validateImportInputModify(Input input, Application application, InputSource source, 
                                          SectionSet updateSections) throws ImagingException
  {
    Input mergedInput = null;
    TimingLogPoint logPoint = enterServiceOperation("validateImportInputModify");
    // em is never assigned, so the close call in the finally block always receives null.
    EntityManager em = null;
 
    try
    {
      utils.validateSectionSet(updateSections, false);
  
      Input existingInput = definitionManager.retrieveDefinition(input.toNameId(), true);
      if (existingInput == null)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }
  
      // copy over fields to existing object (except read-only)
      mergedInput = utils.mergeSections(input, existingInput, updateSections);
  
      // validate the changes
      validateModifyInput(existingInput, mergedInput, updateSections, application);

      return mergedInput;
    }
    catch (DatabaseException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);
    }
    catch (PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);    
    }
    finally
    {
      definitionManager.closeEntityManager(em);
      this.exitServiceOperation(logPoint);
    }
  }

  /**
   * Check on modify whether security is dirty, and if so ensure user has permission
   * to grant access.
   * 
   * @param dirtySet Set of dirty fields.
   * @param item Definition as it exists in the database.
   * 
   * @throws ImagingException
   */
  private void performModifySecurityValidation(SectionSet dirtySet, Definition item) throws ImagingException
  {
    // A caller without modify permission may still save a change whose only dirty section is
    // SECURITY. Any other section in the set fails with TCM-06002.
    if(!item.getPermissions().getModify())
    {
      boolean accessOk = false;
      if (dirtySet.contains(SectionFlag.SECURITY))
      {
        // contains security section, so assume ok
        accessOk = true;
        
        // make sure its the only section though
        EnumSet<SectionFlag> sectionFlags = dirtySet.getEnumSet();
        for(SectionFlag sectionFlag : sectionFlags)
        {
          if (!sectionFlag.equals(SectionFlag.SECURITY))
          {
            // another section found, fail access
            accessOk = false;
          }
        }
      }
  
      if(!accessOk)
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }
    }
  
    // Changing security always needs grant-access permission as well, even for callers who have
    // modify permission.
    if(dirtySet.contains(SectionFlag.SECURITY) && !item.getPermissions().getGrantAccess())
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-06016", new String[0]);
    }
  }
  
  private void updateInputStates(Input updateInput, StateUpdate[] updates) 
    throws ImagingException
  {
    // All updates are checked before anything is saved, so one bad entry rejects the whole batch
    // and stores none of them. An empty array still performs a merge.
    for(StateUpdate updateType : updates)
    {
      Object val = updateType.getValue();
      
      if (val == null)
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04055", new String[0]);
      
      // The value type must match the field: Boolean for ONLINE and Integer for PRIORITY. Any
      // other combination fails with TCM-04055.
      if (updateType.getField() == StateFlag.ONLINE && (val instanceof Boolean))
      {
        updateInput.getProperties().setOnline((Boolean)updateType.getValue());
      }
      else if (updateType.getField() == StateFlag.PRIORITY && (val instanceof Integer))
      {
        Integer valTest = (Integer)val;
        
        // Priority must lie in 0..9 inclusive, so 9 is accepted and 10 or -1 is rejected. Note
        // that create stores 1.
        if (valTest < 0 || valTest  > 9)
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-04055", new String[]{valTest.toString()});
        
        updateInput.getProperties().setPriority(valTest);
      }
      else 
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-04055", new String[]{val.toString()});
    }
    
    EntityManager em = null;
    
    try
    {
      em = definitionManager.openEntityManager();
      EntityTransaction trans = em.getTransaction();
      trans.begin();
      // Merges the detached input in its own transaction. No rollback is called on failure, and
      // the manager is closed in the finally block.
      em.merge(updateInput);
      trans.commit();
    }
    catch (DatabaseException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);
    }
    catch (PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),  e, "TCM-00777", new String[0]);
    }
    finally
    {
      definitionManager.closeEntityManager(em);
    }
    
  }
}
