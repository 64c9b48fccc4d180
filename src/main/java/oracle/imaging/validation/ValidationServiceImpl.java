/*
 * Exposes each validation operation as a service call that starts a timing log point, builds
 * whatever context the chosen validator needs, and hands the entity to one of the static
 * Validator.validate overloads, which creates the validator class through its public no-arg
 * constructor and runs it. Validation failures are not caught here, so they reach the caller as
 * thrown exceptions. Every operation closes its log point in a finally block. The three
 * workflow-config operations do nothing at all when the system config reports WSIL-less mode.
 */
package oracle.imaging.validation;

import java.util.EnumSet;
import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseSecurity;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionData;

/**
 * Implementation for the ValidationService service.
 *
 */
public class ValidationServiceImpl extends BaseServiceImpl implements ValidationService 
{

	// Ctor
	public ValidationServiceImpl(WebServiceContext wsContext)
	{
		// Both constructors only pass their argument to the base service class; this one is used
		// when the service runs behind a web service context.
		super(wsContext);
	}

	public ValidationServiceImpl(SessionData sessionData)
	{
	    // Used when the caller already holds session data instead of a web service context.
	    super(sessionData);
	}

	
	// -------------------------------
	//  Basic Attributes
	// -------------------------------

    /**
     *  Delegates to DefinitionValidator implementation with specific context
     */
    public void validateApplicationName(String name)
        throws ImagingException
    {
        // The operation name passed here labels the timing log point that exitServiceOperation
        // later closes.
        TimingLogPoint logPoint = enterServiceOperation("validateApplicationName");
        try
        {
            // create context with Application.SectionFlag.NAME
            DefinitionValidator.Context context = new DefinitionValidator.Context(Application.SectionFlag.NAME);
            // create Application with application.name
            Application app = new Application(name);
            // validate
            Validator.validate(app, context, DefinitionValidator.class);
        }
        finally
        {
            // Running in finally closes the log point even when validation throws, so each enter
            // is matched by exactly one exit.
            exitServiceOperation(logPoint);
        }
    }

    /**
     *  Delegates to DefinitionValidator implementation with specific context
     */
    public void validateInputName(String name)
        throws ImagingException
    {
        // The same pattern as validateApplicationName, but the context carries the input name
        // section flag, so only the name of the temporary Input is checked.
        TimingLogPoint logPoint = enterServiceOperation("validateInputName");
        try
        {
            // create context with Input.SectionFlag.NAME
            DefinitionValidator.Context context = new DefinitionValidator.Context(Input.SectionFlag.NAME);
            // create Input with input name
            Input input = new Input(name);
            // validate
            Validator.validate(input, context, DefinitionValidator.class);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }


	
	// -------------------------------
	//  Field Definition
	// -------------------------------

	/**
     * {@inheritDoc}
     */
    public void validateFieldDefinition(Application.FieldDefinition fieldDefinition, NameId repositoryNameId) 
    		throws ImagingException
    {
        // The repository manager is looked up from repositoryNameId, so a field definition is
        // checked against the repository it will live in; the context gets null as its first
        // argument and this manager as its second.
        TimingLogPoint logPoint = enterServiceOperation("validateFieldDefinition");
        try
        {
		    // get RepositoryManager
		    RepositoryManager rm = RepositoryManagerFactory.getInstance(repositoryNameId);
		    
		    // create FieldDefinitionValidator.Context
		    FieldDefinitionValidator.Context context = new FieldDefinitionValidator.Context(null, rm);
		    
		    // call FieldDefinitionValidator
		    Validator.validate(fieldDefinition, context, FieldDefinitionValidator.class);
		}
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

	
	// -------------------------------
	//  Lifecycle
	// -------------------------------
	
	/**
     * {@inheritDoc}
     */
    public void validateLifecyclePolicy(Application.LifecyclePolicy lifecyclePolicy, NameId repositoryNameId) 
    		throws ImagingException
    {
        // As with field definitions, the lifecycle policy is validated against the repository
        // manager resolved from repositoryNameId.
        TimingLogPoint logPoint = enterServiceOperation("validateLifecyclePolicy");
        try
        {
            // get RepositoryManager
            RepositoryManager rm = RepositoryManagerFactory.getInstance(repositoryNameId);

            // create LifecyclePolicyDetailValidator.Context
            LifecyclePolicyDetailValidator.Context context = 
                    new LifecyclePolicyDetailValidator.Context(rm);
            
            // call LifecyclePolicyDetailValidator
            Validator.validate(lifecyclePolicy, context, LifecyclePolicyDetailValidator.class);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

	
	// -------------------------------
	//  Security
	// -------------------------------
	
	/**
	 * calls SecurityValidator
	 * {@inheritDoc}
	 */
	public void validateSecurity(List<? extends BaseSecurity> security)
			throws ImagingException 
	{
	    TimingLogPoint logPoint = enterServiceOperation("validateSecurity");
        try
        {
    		// Uses the context-free overload, so SecurityValidator gets only the list. It checks
    		// every item with the policy manager, rejects repeated name and type pairs, and
    		// requires an administrator. For example, a single non-system item with VIEW set but
    		// GRANTACCESS unset yields VM-04009. All errors found are thrown together, but an
    		// empty or null list fails at once with VM-04001.
    		Validator.validate(security, SecurityValidator.class);
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
	}
	
	
	// -------------------------------
	//  BPEL Config
	// -------------------------------

	/**
     * {@inheritDoc}
     */
    public void validateBpelConfigGeneral(Application.WorkflowConfig bpelConfig) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigGeneral");
        try
        {
            // A new IpmSystemConfig is created on each call, so the mode is read afresh every
            // time; when it is true the method returns without validating anything.
            if (!new IpmSystemConfig().getWSILLessMode())
            {
                // create context with Sections of GENERAL, ATTACHMENTURL
                EnumSet<BpelConfigValidator.Sections> sections = EnumSet.of(BpelConfigValidator.Sections.GENERAL,
                        BpelConfigValidator.Sections.ATTACHMENTURL);
            
                // Only the payload operation passes field definitions; here the second context
                // argument is null because the general and attachment URL sections are checked
                // without them.
                BpelConfigValidator.Context context = new BpelConfigValidator.Context(sections, null);
                
                // call BpelConfigValidator validators
                Validator.validate(bpelConfig, context, BpelConfigValidator.ConnectionRequiredValidator.class);
                // The two validators run in sequence, so if the required-connection check throws,
                // this connection check is never reached.
                Validator.validate(bpelConfig, context, BpelConfigValidator.ConnectionValidator.class);
            }
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void validateBpelConfigComponent(Application.WorkflowConfig bpelConfig) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigComponent");
        try
        {
            // The same mode check as in validateBpelConfigGeneral skips component validation
            // entirely.
            if (!new IpmSystemConfig().getWSILLessMode())
            {
                // create context with Sections of GENERAL, COMPONENT
                EnumSet<BpelConfigValidator.Sections> sections = EnumSet.of(BpelConfigValidator.Sections.GENERAL,
                        BpelConfigValidator.Sections.COMPONENT);
            
                // The section set adds COMPONENT to GENERAL, and field definitions are again null.
                BpelConfigValidator.Context context = new BpelConfigValidator.Context(sections, null);
                
                // call BpelConfigValidator validators
                Validator.validate(bpelConfig, context, 
                        BpelConfigValidator.CompositePropertiesRequiredValidator.class);
                // Runs only when the required-properties check has not thrown, because an
                // exception from the first call leaves the method.
                Validator.validate(bpelConfig, context, 
                        BpelConfigValidator.CompositePropertiesValidator.class);
            }
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void validateBpelConfigPayload(Application.WorkflowConfig bpelConfig, 
    		List<Application.FieldDefinition> fieldDefs) throws ImagingException
    {
        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigPayload");
        try
        {
            // Payload validation is also skipped in WSIL-less mode.
            if (!new IpmSystemConfig().getWSILLessMode())
            {
                // context for BpelConfig entity
                // create context with Sections of GENERAL, COMPONENT, PAYLOAD
                EnumSet<BpelConfigValidator.Sections> sections = EnumSet.of(BpelConfigValidator.Sections.GENERAL,
                        BpelConfigValidator.Sections.COMPONENT, BpelConfigValidator.Sections.PAYLOAD);
               
                // create context for input 'fieldDefs' 
                BpelConfigValidator.Context context = 
                        new BpelConfigValidator.Context(sections, fieldDefs);
                
                // call BpelConfigValidator validators
                Validator.validate(bpelConfig, context, BpelConfigValidator.PayloadMappingValidator.class);
            }
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

	//---------------------------
	// Connection mapping for UCM 
	//---------------------------

    @Override
    public void validateConnMappingUcm(Connection connection)
            throws ImagingException
    {

        // Only the DETAILS section flag is set, so the connection details validator checks the
        // connection details alone and gets null as its second context argument.
        TimingLogPoint logPoint = enterServiceOperation("validateConnMappingUcm");
        try
        {
            // create SectionSet with Sections of DETAILS
            Connection.SectionSet sections = Connection.SectionSet.of(Connection.SectionFlag.DETAILS);

            // create ConnectionValidator.Context w/SectionSet
            ConnectionValidator.Context context = new ConnectionValidator.Context(sections, null);

            // call ConnectionDetailsValidator w/Connection info supplied
            Validator.validate(connection, context, ConnectionValidator.ConnectionDetailsValidator.class);
        }
        finally
        {
            // Closes the log point whether or not the connection details validator threw.
            exitServiceOperation(logPoint);
        }

    }
}
