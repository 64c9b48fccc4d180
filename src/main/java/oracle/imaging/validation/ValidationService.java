package oracle.imaging.validation;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.BaseSecurity;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;

/**
 * Service for validating complex data model entities and their corresponding
 * sub-entities.
 *
 */
public interface ValidationService 
{

	// -------------------------------
	//  Basic Attributes
	// -------------------------------

	/**
	 * Validates that the specified application name.
	 * @param name application name to validate.
	 * @throws ImagingException
	 */
	public void validateApplicationName( String name)
		throws ImagingException;
	
	/**
     * Validates that the specified input name.
     * @param name name input name to validate.
     * @throws ImagingException
	 */
    public void validateInputName( String name)
        throws ImagingException;
	
	
	// -------------------------------
	//  Field Definition
	// -------------------------------
	
	/**
	 * Validates that the FieldDefinition is correctly formed.
	 * @param fieldDef The FieldDefinition to validate.
	 * @throws ImagingException
	 */
	public void validateFieldDefinition(
			Application.FieldDefinition fieldDef, 
			NameId repositoryNameId)
		throws ImagingException;


	// -------------------------------
	//  Lifecycle
	// -------------------------------
	
	/**
	  * Validates that the LifecyclePolicy is correctly formed.
     * @param policy The LifecyclePolicy to validate.
     * @throws ImagingException
	 */
	public void validateLifecyclePolicy(
            Application.LifecyclePolicy policy, 
				NameId repositoryNameId)
	    throws ImagingException;

	
	// -------------------------------
	//  Security
	// -------------------------------
	
	/**
	  * Validates that the security list is correctly formed.
	 */
	public void validateSecurity(
	        List<? extends BaseSecurity> security)
	    throws ImagingException;
	
	
	// -------------------------------
	// BPEL Config
	// -------------------------------

	/**
	  * Validates that the BPEL config 'General' section is correctly formed.
     * @param bpelConfig The WorkflowConfig to validate.
     * @throws ImagingException
	 */
	public void validateBpelConfigGeneral(
		    Application.WorkflowConfig bpelConfig)
		throws ImagingException;

	/**
     * Validates that the BPEL config 'Component' section is correctly formed.
     * @param bpelConfig The WorkflowConfig to validate.
     * @throws ImagingException
	 */
	public void validateBpelConfigComponent(
		    Application.WorkflowConfig bpelConfig)
		throws ImagingException;

	/**
     * Validates that the BPEL config 'Payload' section is correctly formed.
     * @param bpelConfig The WorkflowConfig to validate.
     * @param fieldDefs The application fields.
     * @throws ImagingException
     */
	public void validateBpelConfigPayload(
			Application.WorkflowConfig bpelConfig, 
			List<Application.FieldDefinition> fieldDefs)
		throws ImagingException;
	
	
	//---------------------------
	// Connection mapping for UCM 
	//---------------------------
	
	/**
	 * Validates that the connection mapping for UCM details.
	 * 
	 * @param connection the connection to be validated
     */
    public void validateConnMappingUcm(Connection connection) throws ImagingException;


}
