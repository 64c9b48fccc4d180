/*
 * Checks a Connection before it is accepted, and trims or removes some of its detail values in
 * place along the way. The top-level validate first maps the legacy bpel type to WORKFLOW. It then
 * runs the definition, required-section, detail and security checks in that order, handing each
 * the same error list, and throws one ValidationException if that list is not empty. Context
 * carries the requested section set that decides which checks apply. ConnectionDetailsValidator
 * chooses its rules from the repository.type detail and the connection type, and for workflow
 * connections it tries a live BPEL call only after every other detail check has passed.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.bpel.BpelManager;
import oracle.imaging.bpel.BpelManagerFactory;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * The Connection validator. Validates the Connection
 * object by checking the Name attribute and all the other
 * attributes for existence.
 * 
 * Specific functional areas consist of:
 * - Detail: UCM/BPEL
 * 
 */

public class ConnectionValidator extends Validator.ContextValidator<Connection, ConnectionValidator.Context>
{
    public static class Context extends DefinitionValidator.Context
    {
        Connection existingConnection;
        boolean validateServerConnection;
        
        /**
         * Converts the SectionSet into the plain EnumSet that DefinitionValidator.Context holds,
         * so the same context also drives DefinitionValidator's NAME and DESCRIPTION checks by
         * section name.
         */
        public Context(Connection.SectionSet sectionset, Connection existingConn)
        {
            super(sectionset.getEnumSet());
            this.existingConnection = existingConn;
        }

    }
    
    /**
     * Reports each requested section that the connection leaves null. PROPERTIES and DETAILS are
     * each checked on their own, so a request for both with neither present gives two VM-07008
     * errors, each carrying its section name, thrown together.
     */
    public static class RequiredSectionsValidator extends Validator.ContextValidator<Connection, Context>
    {
        @Override
        public void validate(Connection value, Context context) throws ValidationException
        {
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();
            // Validate the sectionSet
            if (context.sectionSet.contains(Connection.SectionFlag.PROPERTIES) && value.getProperties()==null)
            {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Connection.SectionFlag.PROPERTIES.name()));
            }
            if (context.sectionSet.contains(Connection.SectionFlag.DETAILS) && value.getDetails()==null)
            {
                validationErrors.add(newValidationError("VM-07008", SessionContext.getUserLocale(), Connection.SectionFlag.DETAILS.name()));
            }
            if( validationErrors.size() > 0 )
            {
                throw new ValidationException(validationErrors);
            }
        }
    }
        
    /**
     * Runs only when DETAILS was requested and the details map exists; otherwise it returns
     * without reporting anything.
     */
    public static class ConnectionDetailsValidator extends Validator.ContextValidator<Connection, Context>
    {
        @Override
        public void validate(final Connection value, final Context context) throws ValidationException, ImagingException
        {
            Connection.Details details = value.getDetails();
            if (context.sectionSet.contains(Connection.SectionFlag.DETAILS) && details != null)
            {
                List<ValidationError> validationErrors = new ArrayList<ValidationError>();
                
                //check for the specific repository type
                String repoType = value.findDetailValue("repository.type");
                // A UCM repository type gets the server, SSL and allowed-key checks, and IMR
                // passes with no further checks. Any other non-null value adds VM-10014, and a
                // missing repository.type skips this block entirely.
                if(repoType != null)
                {
                    if(repoType.equalsIgnoreCase("UCM"))
                    {
                      validateUcmServers(value, validationErrors);
                      validateSSL(value,validationErrors);
                      validateUcmDetails(value, validationErrors);
                    }
                    else if (! repoType.equalsIgnoreCase("IMR"))
                    {// not a supported repoType
                        validationErrors.add(newValidationError("VM-10014", SessionContext.getUserLocale()));
                    }
                }
                // The outer validate has already turned a legacy bpel type into WORKFLOW, so both
                // reach this branch. A null Properties skips every workflow check.
                Connection.Properties props = value.getProperties();
                if(props != null && props.getType() == Connection.ConnectionType.WORKFLOW)
                {
                    String frontEndAddr = value.findDetailValue("bpel.front.address");
                    if(frontEndAddr != null)
                    {//strip leading/trailing whitespace (will be persisted)
                        // The trimmed value is written back, so the stored detail matches what is
                        // validated. An all-space address trims to empty and then fails
                        // validateFrontAddress with VM-10013, as a missing one does.
                        frontEndAddr = frontEndAddr.trim();
                        value.getDetails().put("bpel.front.address", frontEndAddr);
                    }
                    validateFrontAddress(validationErrors, frontEndAddr);

                    String workflowParameter = value.findDetailValue("bpel.provider");
                    if(workflowParameter != null)
                    {//strip leading/trailing whitespace (will be persisted)
                      workflowParameter = workflowParameter.trim();
                      value.getDetails().put("bpel.provider", workflowParameter);
                    }
                    validateProvider(validationErrors, workflowParameter);

                    String keystoreAlias = value.findDetailValue("bpel.csf.key");
                    // The credential key has to resolve to an existing CSF credential, otherwise
                    // VM-10009 is reported. During T2P the credential may not be in this system's
                    // store yet, so only a blank key is reported there.
                    if(!SessionContext.getSessionData().isT2P() || StringHelper.isNullOrEmpty(keystoreAlias, true))
                    {
                        validateCredentialKey(validationErrors, keystoreAlias);
                    }
                    
                    validateBpelDetails(value, validationErrors);
                    
                    
                    // During T2P the stored BPEL endpoint may not be reachable, so the connection
                    // test is skipped. Errors already collected are still thrown in T2P.
                    if(SessionContext.getSessionData().isT2P())
                    {//skip the remaining checks during T2P
                        if( validationErrors.size() > 0 )
                        {
                            throw new ValidationException(validationErrors);
                        }
                        return;   
                    }
                    
                    //Try to connect to the BPEL server only if there are no validation errors found
                    if( validationErrors.size() <= 0 )
                    {
                        // The live check runs only if nothing has been reported so far, so one bad
                        // detail suppresses it, and it is also skipped in WSIL-less mode. Fetching
                        // the composites is the test itself and its result is discarded. An
                        // ImagingException becomes VM-06008, naming the connection and carrying
                        // the exception text; other exceptions are not caught here.
                        try
                        {
                            if (! new IpmSystemConfig().getWSILLessMode())
                            {                             
                                // when in WSIL less model, don't validate that url in connection is correct  
                                BpelManager bpelManager = BpelManagerFactory.getInstance(value);
                                bpelManager.getComposites();
                            }
                        }
                        catch (ImagingException ex)
                        {
                            validationErrors.add(newValidationError("VM-06008", SessionContext.getUserLocale(), value.getName(), ex.toString()));
                        }
                    }
                }

                // Errors from both the repository branch and the workflow branch are thrown
                // together here; with none, the method returns normally.
                if( validationErrors.size() > 0 )
                {
                    throw new ValidationException(validationErrors);
                }
            }
        }

        /**
         * Allows only the listed UCM keys, compared case-sensitively, so a key such as
         * Repository.Port or any bpel.* key adds VM-10010 with its value. The scan removes names
         * from a new HashSet copy of the key set, so removeAll leaves the details map itself
         * untouched.
         */
        private void validateUcmDetails(Connection value,
                                        List<ValidationError> validationErrors) 
        {
          Connection.Details details = value.getDetails();
          String deprecatedKey = "repository.admin"; //no longer used
          // The old repository.admin key is deleted from the connection's own details before the
          // scan, so it is never reported as unknown.
          if(details.containsKey(deprecatedKey)) 
          {
              details.remove(deprecatedKey);
              
          }
          List<String> validKeys = Arrays.asList(
                                                 "repository.type",
                                                 "UCM",
                                                 "repository.machine",
                                                 "repository.port",
                                                 "repository.secondaries",
                                                 "repository.useSSL",
                                                 "repository.keystoreAlias",
                                                 "repository.updated.systemguid"
                );
          Set<String> detailKeys = new HashSet(details.keySet());
          detailKeys.removeAll(validKeys);
          for(String detailKey:detailKeys) 
          {
              validationErrors.add(newValidationError("VM-10010", SessionContext.getUserLocale(),detailKey,details.get(detailKey)));
          }
        }
        
        /**
         * Accepts nine key names, compared ignoring case, so BPEL.PORT passes here although case
         * matters in the UCM list. Each other key adds VM-10010 with its value.
         */
        private void validateBpelDetails(Connection value, List<ValidationError> validationErrors) {
          Connection.Details details = value.getDetails();
          Set<String> detailKeys = details.keySet();
          for(String detailKey:detailKeys) 
          {  //check for unexpected keys
            if
            (
              detailKey.compareToIgnoreCase("repository.type") != 0 &&
              detailKey.compareToIgnoreCase("bpel.sslport") != 0 &&
              detailKey.compareToIgnoreCase("bpel.port") != 0 &&
              detailKey.compareToIgnoreCase("bpel.machine") != 0 &&
              detailKey.compareToIgnoreCase("bpel.front.address") != 0 &&
              detailKey.compareToIgnoreCase("bpel.provider") != 0 &&
              detailKey.compareToIgnoreCase("bpel.csf.key") != 0 &&
              detailKey.compareToIgnoreCase("bpel.wsdl.path") != 0 &&
              detailKey.compareToIgnoreCase("bpel.wsil.path") != 0
            )
            {
              validationErrors.add(newValidationError("VM-10010", SessionContext.getUserLocale(),detailKey,details.get(detailKey)));
            }
          }
          
        }
        
        /**
         * Needs a local machine, a secondaries list, or both, and reports VM-10011 when both are
         * blank. A given repository.machine must equal localhost exactly, so LOCALHOST gets
         * VM-10012, and it then needs a valid repository.port. Each comma-separated secondaries
         * entry is read as machine:port, with pieces after a second colon ignored.
         */
        private void validateUcmServers(Connection value, List<ValidationError> validationErrors) 
        {            
            String localAffinity = value.findDetailValue("repository.machine");
            String secondaries = value.findDetailValue("repository.secondaries");
            //clean up any extra spaces before validation or persistence
            if(secondaries != null)
            {
              // Normalising first means entries such as ' hostA : 4444' are both checked and
              // stored in the details as 'hostA:4444'.
              secondaries = chlorinateThePool(secondaries);
              value.getDetails().put("repository.secondaries", secondaries);
            }
            
            //check for required values
            if(   StringHelper.isNullOrEmpty(localAffinity, true) && 
                  StringHelper.isNullOrEmpty(secondaries, true)
            ) {
                validationErrors.add(newValidationError("VM-10011", SessionContext.getUserLocale()));
            }
            
            //validate proxy machine, if available
            if(!StringHelper.isNullOrEmpty(localAffinity, true))
            {
                if(localAffinity.compareTo("localhost")!=0)
                {
                    validationErrors.add(newValidationError("VM-10012", SessionContext.getUserLocale(), localAffinity));
                }
                validateMachine(validationErrors,localAffinity);
                // repository.port is only examined when a local machine is set. It is not trimmed,
                // so ' 80' fails Integer.parseInt and gets VM-10004.
                String port = value.findDetailValue("repository.port");
                validatePort(validationErrors, port);
            }
            
            if(!StringHelper.isNullOrEmpty(secondaries, true))
            {
                //validate any proxy machines
                Map<String, String> pool = new HashMap<String, String>();
                // String.split drops trailing empty strings, so a trailing comma adds no entry. An
                // empty middle entry, as in 'a:1,,b:2', still reaches the checks with machine ''
                // and no port, and reports VM-10002 and VM-10003.
                String[] machinePortArray = secondaries.split(",");
                for(String machinePort:machinePortArray) 
                {
                  String[] parts = machinePort.split(":");
                  String machine = parts.length > 0 ? parts[0] : null;
                  String port = parts.length > 1 ? parts[1] : null;
                  // Only entries with both halves take part in the duplicate check. The map keeps
                  // the last port recorded per machine, and a repeat of that port, compared
                  // ignoring case, adds VM-10001: 'a:1,a:1' is reported, while 'a:1,b:1' is not.
                  if(machine != null && port != null)
                  {//catch dupes
                    if(pool.containsKey(machine) && pool.get(machine).toString().compareToIgnoreCase(port)==0) 
                    {
                        validationErrors.add(newValidationError("VM-10001", SessionContext.getUserLocale(), machine));
                    }
                    else 
                    {
                      pool.put(machine, port);
                    }
                  }
                  // Every entry is checked here, duplicates included, so an entry lacking a port
                  // gets VM-10003 even though it skipped the duplicate check.
                  validateMachine(validationErrors, machine);
                  validatePort(validationErrors, port);
                }
                
            }
        }
        
        // trims the machine and port of each comma separated machine:port entry
        private String chlorinateThePool(String secondaries) 
        {
          // Rebuilds the list by trimming each machine and port and rejoining them with ':' and
          // ',', so 'a : 1 , b:2' becomes 'a:1,b:2'. An entry ending in a bare colon loses it, so
          // 'a:' becomes 'a', because split drops the empty trailing piece. Pieces after a second
          // colon are dropped as well.
          StringBuilder sb = new StringBuilder();
          String[] machinePortArray = secondaries.split(",");
          for(String machinePort:machinePortArray) 
          {
            String[] parts = machinePort.split(":");
            if(sb.length() > 0) 
            {
              sb.append(",");
            }
            String machine = parts.length > 0 ? parts[0] : null;
            String port = parts.length > 1 ? parts[1] : null;

            if(machine != null) 
            {
              machine = machine.trim();
              sb.append(machine);
            }
            if(port != null) 
            {
              sb.append(":");
              port = port.trim();
              sb.append(port);
            }
          }
          secondaries = sb.toString();
          return secondaries;
        }
        
        private void validateMachine(List<ValidationError> validationErrors, String machine)
        {
            if(StringHelper.isNullOrEmpty(machine, true) ) 
            {
                validationErrors.add(newValidationError("VM-10002", SessionContext.getUserLocale()));
            }
        }
        
        private void validateFrontAddress(List<ValidationError> validationErrors, String frontAddress)
        {
            if(StringHelper.isNullOrEmpty(frontAddress, true) ) 
            {
                validationErrors.add(newValidationError("VM-10013", SessionContext.getUserLocale()));
            }
        }
        
        private void validateProvider(List<ValidationError> validationErrors, String provider)
        {
            // the provider is not checked
        }

        /**
         * Accepts only a decimal integer from 1 to 65535. A blank value gets VM-10003, while an
         * out-of-range or unparsable value such as 0, 70000 or 80a gets VM-10004 carrying both
         * bounds.
         */
        private void validatePort(List<ValidationError> validationErrors, String port) {
          if(StringHelper.isNullOrEmpty(port, true)) 
          {
            validationErrors.add(newValidationError("VM-10003", SessionContext.getUserLocale()));
          }
          else 
          {
            int portMin = 1, portMax = 65535;
            try 
            {
              int portNumber = Integer.parseInt(port);
              if(portNumber < portMin || portNumber > portMax ) 
              {
                validationErrors.add(newValidationError("VM-10004", SessionContext.getUserLocale(),
                                                        String.valueOf(portMin),
                                                        String.valueOf(portMax)));
              }
            }
            catch(NumberFormatException e) 
            {
              validationErrors.add(newValidationError("VM-10004", SessionContext.getUserLocale(), String.valueOf(portMin), String.valueOf(portMax)));
            }
          }      
        }
        
        /**
         * Boolean.valueOf is true only for 'true' in any case, so a missing or different useSSL
         * value skips the check. With SSL on, repository.keystoreAlias must resolve to a
         * credential.
         */
        private void validateSSL(Connection value, List<ValidationError> validationErrors) {
            boolean useSSL = Boolean.valueOf(value.findDetailValue("repository.useSSL"));
            if(useSSL) 
            {
              String keystoreAlias = value.findDetailValue("repository.keystoreAlias");
              validateCredentialKey(validationErrors, keystoreAlias);
            }
        }
        
        /**
         * Reports VM-10009 when the alias is null or only whitespace, in which case no lookup is
         * made, or when the CSF lookup returns no credential. The alias goes through
         * String.valueOf, so a missing alias shows as 'null' in the message.
         */
        private void validateCredentialKey(List<ValidationError> validationErrors, String keystoreAlias) 
        {
            PasswordCredential credential = null;
            if(keystoreAlias != null && keystoreAlias.trim().length() >0) 
            {
              credential = CSFManager.getCSFCredential(keystoreAlias);
            }
            if(credential == null)
            {
                validationErrors.add(newValidationError("VM-10009", SessionContext.getUserLocale(), String.valueOf(keystoreAlias)));
            }
        }
        
    }

    @Override
    public void validate(final Connection value, final Context context) throws ValidationException, ImagingException
    {
        List<ValidationError> validationErrors = new ArrayList<ValidationError>();
        
        // This runs before every sub-check, so a type whose text is bpel in any letter case
        // already reads as WORKFLOW when ConnectionDetailsValidator looks at it.
        if (value.getProperties() != null && value.getProperties().getType().toString().equalsIgnoreCase("bpel")) 
        {// treat the legacy bpel type as workflow
          value.getProperties().setType(Connection.ConnectionType.WORKFLOW);
        }
        
        // Validate the definition
        Validator.validate(value, context, validationErrors, DefinitionValidator.class);
        
        // Validate the sectionSet
        Validator.validate(value, context, validationErrors, RequiredSectionsValidator.class);
        
        Validator.validate(value, context, validationErrors, ConnectionDetailsValidator.class);
        
        // Validate the security
        Validator.validate(value.getSecurity(), validationErrors, SecurityValidator.class);
        
        // All four steps are handed the same list, which is checked once after the security step,
        // so their errors surface in a single ValidationException.
        if( validationErrors.size() > 0 )
        {
            throw new ValidationException(validationErrors);
        }
    }
    
}
