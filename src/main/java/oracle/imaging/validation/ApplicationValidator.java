/*
 * Validates an Application create or update request section by section, collecting errors and
 * throwing them together as one ValidationException. The outer validate runs the nested validators
 * in a fixed order and passes them a shared Context. That Context holds the requested section
 * flags, the existing application (null for a new one) and the repository manager that
 * RepositoryValidator resolves for the later checks. The checks cover required sections, the
 * repository reference, property capabilities, field definitions, repository field capacity,
 * security, lifecycle policy and workflow configuration. Most checks run only when their section
 * flag was requested.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.ImagingPackageAccess;
import oracle.imaging.NameId;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

/**
 * Validates an {@link oracle.imaging.Application} and its dependent objects.
 * 
 */

public class ApplicationValidator extends Validator.ContextValidator<Application, ApplicationValidator.Context> {

	/**
	 * Application validator context class. Contains any caching and state variables
	 * needed for the full Application validation.
	 *
	 */
	public static class Context extends DefinitionValidator.Context {
		/**
		 * Set by RepositoryValidator once the repository resolves, and read by the properties,
		 * field-definition, lifecycle and repository-status checks. Several of these skip their
		 * repository work while it is null.
		 */
		RepositoryManager repoMan;
		/**
		 * Set by PropertiesValidator to whether the full-text setting differs from the existing
		 * application's. It stays false for a new application or when properties are not
		 * validated.
		 */
		boolean fullTextChanged;
		/**
		 * Null for a new application. For an update, several checks fall back to this application
		 * or compare against it, and read its properties without a null check.
		 */
		Application existingApplication;

		/**
		 * Constructor
		 * 
		 * @param sectionFlags Application section flags to validate
		 * @param existingApp The existing Application being modified, if this is not newly created
		 */
		public Context(final Application.SectionSet sectionFlags, final Application existingApp) {
			// The requested flags become the sectionSet that every nested validator consults.
			super(sectionFlags.getEnumSet());
			
			this.existingApplication = existingApp;
		}
	}

	/**
	 * Validates whether required sections of an {@link oracle.imaging.Application} are non null 
	 */
	public static class RequiredSectionsValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context) throws ValidationException {
			List<ValidationError> validationErrors = new ArrayList<ValidationError>();
			
			// Each missing section is recorded before any throw, so one call reports all of them
			// under VM-07008 with the section name. An empty field-definition list counts as
			// missing.
			if (context.sectionSet.contains(Application.SectionFlag.PROPERTIES) && value.getProperties() == null) {
				validationErrors.add(newValidationError("VM-07008", 
						SessionContext.getUserLocale(), Application.SectionFlag.PROPERTIES.name()));
			} 
			
			if (context.sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS) && (value.getFieldDefinitions() == null ||
					value.getFieldDefinitions().size() == 0)) {
				validationErrors.add(newValidationError("VM-07008",
						SessionContext.getUserLocale(), Application.SectionFlag.FIELDDEFINITIONS.name()));
			}
			
			if (context.sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY) && value.getLifecyclePolicy() == null) {
				validationErrors.add(newValidationError("VM-07008",
						SessionContext.getUserLocale(), Application.SectionFlag.LIFECYCLEPOLICY.name()));
			} 

			if (validationErrors.size() > 0) {
				throw new ValidationException(validationErrors);
			}
		}
	}

	/**
	 * Validates the repository referenced by an {@link oracle.imaging.Application}
	 */
	public static class RepositoryValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context) throws ValidationException {
			// The repository comes from the submitted properties, or from the existing application
			// when properties are omitted; with neither, repoId stays null. This check runs
			// whatever sections were requested.
			NameId repoId = null;
			if (value.getProperties() == null && context.existingApplication != null)
				 
                repoId = context.existingApplication.getProperties().getRepository();
            
            else if (value.getProperties() != null){
            	
            	repoId = value.getProperties().getRepository();
            	
            }

                // A reference is usable when it has a non-zero id or a non-empty name, because &&
                // binds tighter than ||. For example, id 0 with name "R1" passes, while id 0 with
                // an empty name gives VM-01036.
                if (repoId != null
                    && (repoId.getId() != 0 || repoId.getName() != null
                        && repoId.getName().length() != 0)) {
                    context.repoMan = getRepositoryManager(repoId);

                    // getRepositoryManager returns null instead of throwing when the factory
                    // fails, and that null becomes VM-01037 here.
                    if (context.repoMan == null) {
                        throw newValidationException("VM-01037",
							SessionContext.getUserLocale());
					}
					
					// An existing application cannot move to another repository. When properties
					// were omitted, repoId came from that same application, so only a submitted,
					// different reference triggers VM-01038.
					if (context.existingApplication != null &&
							!context.existingApplication.getProperties().getRepository().equals(repoId)) {
						/* Application references a different repository than previously */
						throw newValidationException("VM-01038",
							SessionContext.getUserLocale());
					}
				} else {
					throw newValidationException("VM-01036", SessionContext.getUserLocale());
				}
		}

		/**
		 * Protected so subclasses can replace the lookup. A factory ImagingException is logged and
		 * swallowed.
		 */
		protected RepositoryManager getRepositoryManager(final NameId id) {
			try {
				return RepositoryManagerFactory.getInstance(id);
			} catch (ImagingException ex) {
				ExceptionHandler.logAndIgnoreException(ex);
            }

			return null;
		}

	}

	/**
	 * Validates an {@link oracle.imaging.Application}'s {@link oracle.imaging.Application.Properties}
	 */
	public static class PropertiesValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context) throws ValidationException {
			Application.Properties props = value.getProperties();

			// Nothing is checked unless PROPERTIES was requested and supplied.
			if (context.sectionSet.contains(Application.SectionFlag.PROPERTIES) && props != null) {

				List<ValidationError> validationErrors = new ArrayList<ValidationError>();
				RepositoryDetail details = null;

				// Repository details are optional here. If the manager is absent or the lookup
				// fails, the capability checks are skipped and only fullTextChanged is computed.
				try {
					if (context.repoMan != null) {
						details = context.repoMan.getRepositoryDetails(true);
					}
				} catch (ImagingException e) {
					ExceptionHandler.logAndIgnoreException(e);
				}

				if (details != null) {
					// A repository that forces fast check-in overrides the request before the
					// capability checks run, so VM-01044 cannot arise in that case. The changed
					// props are written back into the application being validated.
					if (details.isFastCheckinForced()) {
						props.setFastCheckIn(true);
						// if force fast checkin, fulltext search must be disabled.
						props.setFullTextSearch(false);
						value.setProperties(props);
					}
					
					// Both capability errors are collected, so a request asking for two
					// unsupported features gets VM-01040 and VM-01044 together.
					if (props.isFastCheckIn() && !details.isFastCheckInCapable()) {
						validationErrors.add(newValidationError("VM-01040", 
								SessionContext.getUserLocale()));
					}

					if (props.isFullTextSearch() && !details.isFullTextCapable()) {
						validationErrors.add(newValidationError("VM-01044", 
								SessionContext.getUserLocale()));
					}
				} 

				if(context.existingApplication != null) {
					context.fullTextChanged = context.existingApplication.getProperties().isFullTextSearch() 
						!= props.isFullTextSearch();
				}
				
				if (validationErrors.size() > 0) {
					throw new ValidationException(validationErrors);
				}
			}
		}
	}

	/**
	 * Validates {@link oracle.imaging.Application.FieldDefinition}s on the {@link oracle.imaging.Application}.
	 */
	public static class FieldDefinitionsValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context)
				throws ValidationException, ImagingException {
			List<Application.FieldDefinition> fieldDefinitions = value.getFieldDefinitions();

			if (fieldDefinitions != null && context.sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS)) {
				// This is the default when no properties are validated. The id-range check below
				// applies only when nextFieldId is above 1.
				long nextFieldId = 1;

				if (value.getProperties() != null && context.sectionSet.contains(Application.SectionFlag.PROPERTIES)) {
					nextFieldId = ImagingPackageAccess.getNextFieldId(value.getProperties());
				}

				List<String> fieldNames = new ArrayList<String>();
				List<Long> fieldIds = new ArrayList<Long>();

				// Existing fields are indexed both ways so a submitted field can be matched by id,
				// or by name when its id is not found.
				Map<Long, Application.FieldDefinition> existingFieldsById = new HashMap<Long, Application.FieldDefinition>();
				Map<String, Application.FieldDefinition> existingFieldsByName = new HashMap<String, Application.FieldDefinition>();
				
				if (context.existingApplication != null) {
					for (Application.FieldDefinition existingFieldDef : context.existingApplication.getFieldDefinitions()) {
						existingFieldsById.put(existingFieldDef.getId(), existingFieldDef);
						existingFieldsByName.put(existingFieldDef.getName(), existingFieldDef);
					}
				}

				List<ValidationError> validationErrors = new ArrayList<ValidationError>();
				final int maxFields = 250;
				// More than 250 definitions adds VM-01033, but each definition is still checked,
				// so all errors are reported together.
				if (fieldDefinitions != null && fieldDefinitions.size() > maxFields) {
					validationErrors.add(newValidationError("VM-01033", SessionContext.getUserLocale(),
							String.valueOf(maxFields)));
				}
				for (Application.FieldDefinition fieldDef : fieldDefinitions) {
					// A null entry gets VM-01026 and skips the remaining checks, which would
					// dereference it.
					if (fieldDef == null) {
						ValidationError validationError = Validator.newValidationError(
							"VM-01026", SessionContext.getUserLocale());
						validationErrors.add(validationError);
						continue;
					}
					
					// Ids at or beyond the next id to assign are rejected. For example, with
					// nextFieldId 5, a field with id 7 gets VM-01028.
					if(nextFieldId > 1 && fieldDef.getId() >= nextFieldId){
					    ValidationError validationError = Validator.newValidationError("VM-01028", 
					    	SessionContext.getUserLocale(), String.valueOf(fieldDef.getId()));
                        validationErrors.add(validationError);
					}

					 // Only positive ids take part in duplicate detection, so any number of fields
					 // with id 0 may coexist. Names are compared for every field.
					 if (fieldDef.getId() > 0) {
	                        Long fieldId = fieldDef.getId();
	                        
	                        if (fieldIds.contains(fieldId)) {
	                            ValidationError validationError = Validator.newValidationError("VM-01029",
	                            	SessionContext.getUserLocale(), String.valueOf(fieldId));
	                            validationErrors.add(validationError);
	                        } else {
	                            fieldIds.add(fieldId);
	                        }
	                    }

					String fieldName = fieldDef.getName();

					if (fieldNames.contains(fieldName)) {
						ValidationError validationError = Validator.newValidationError(
							"VM-01011", SessionContext.getUserLocale(), fieldName);
						validationErrors.add(validationError);
					} else {
						fieldNames.add(fieldName);
					}

					Application.FieldDefinition existingField = null;

					// A match by id wins over a match by name. An existing field with id 3 named
					// "Amount" is found by id 3 even if it was renamed, or by the name "Amount"
					// when the submitted id is 0. Changing a matched field's type adds VM-02006.
					if (existingFieldsById.containsKey(fieldDef.getId())) {
						existingField = existingFieldsById.get(fieldDef.getId());
					} else if(existingFieldsByName.containsKey(fieldDef.getName())) {
						existingField = existingFieldsByName.get(fieldDef.getName());
					}
					
					if (existingField != null && fieldDef.getType() != existingField.getType()) {
						ValidationError validationError = Validator.newValidationError("VM-02006", 
								SessionContext.getUserLocale(), fieldName);
						validationErrors.add(validationError);
					}

					// Each field gets a fresh context built from the whole application and the
					// repository manager. Its errors are appended to this list and are not thrown
					// one by one.
					FieldDefinitionValidator.Context fieldDefContext = new FieldDefinitionValidator.Context(value,
							context.repoMan);

					Validator.validate(fieldDef, fieldDefContext, validationErrors, FieldDefinitionValidator.class);
				}

				if (validationErrors.size() > 0) {
					throw new ValidationException(validationErrors);
				}
			}
		}
	}

	/**
	 * Validates {@link oracle.imaging.Application.LifecyclePolicy} of an {@link oracle.imaging.Application}
	 */
	public static class LifecyclePolicyValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context)
				throws ValidationException, ImagingException {
			Application.LifecyclePolicy lcPolicy = value.getLifecyclePolicy();

			// Skipped when no repository manager was resolved, because the detail validator's
			// context is built from it.
			if (context.sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY) && lcPolicy != null && context.repoMan != null) {
				LifecyclePolicyDetailValidator.Context lpvContext = new LifecyclePolicyDetailValidator.Context(
					context.repoMan);

				Validator.validate(lcPolicy, lpvContext, LifecyclePolicyDetailValidator.class);
			}
		}
	}

	/**
	 * Validates {@link oracle.imaging.Application.WorkflowConfig} of an {@link oracle.imaging.Application}
	 */
	public static class BpelConfigSectionValidator extends Validator.ContextValidator<Application, Context> {

		@Override
		public void validate(final Application value, final Context context)
				throws ValidationException, ImagingException {
			if (context.sectionSet.contains(Application.SectionFlag.WORKFLOWCONFIG)) {
				Application.WorkflowConfig bpelConfig = value.getWorkflowConfig();
				
				if (bpelConfig == null) {
					return;
				}
				
				// A disabled workflow configuration is not validated.
				if (bpelConfig.isEnabled()) {
					List<ValidationError> validationErrors = new ArrayList<ValidationError>();
					EnumSet<BpelConfigValidator.Sections> sections = EnumSet.of(
						BpelConfigValidator.Sections.GENERAL,
						BpelConfigValidator.Sections.COMPONENT, BpelConfigValidator.Sections.PAYLOAD);
					
					List<Application.FieldDefinition> fieldDefinitions = value.getFieldDefinitions();
					
					// When the request omits field definitions, the configuration is checked
					// against the existing application's stored fields.
					if (fieldDefinitions == null && context.existingApplication != null) {
						fieldDefinitions = context.existingApplication.getFieldDefinitions();
					}
					
					BpelConfigValidator.Context bcvContext = new BpelConfigValidator.Context(sections, fieldDefinitions);

					Validator.validate(value.getWorkflowConfig(), bcvContext, validationErrors, BpelConfigValidator.class);

					if (validationErrors.size() > 0) {
						throw new ValidationException(validationErrors);
					}
				}
			}
		}
	}

	/**
	 * Validates the available field sizes for an {@link oracle.imaging.Application}
	 */
	public static class RepositoryStatusValidator extends Validator.ContextValidator<Application, Context> {
		@Override
		public void validate(final Application value, final Context context) throws ValidationException {
			List<Application.FieldDefinition> fieldDefinitions = value.getFieldDefinitions();

			if (context.repoMan != null && fieldDefinitions != null
					&& context.sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS)) {
				List<Application.FieldDefinition> newFields = new ArrayList<Application.FieldDefinition>();
				List<Application.FieldDefinition> deletedFields = new ArrayList<Application.FieldDefinition>();

				// For an update only the net change counts. getFieldChangeLists splits the request
				// into added and deleted fields, and if it returns null both lists stay empty.
				if (context.existingApplication != null) {
					ApplicationServiceUtils utils = new ApplicationServiceUtils();
					List<List<Application.FieldDefinition>> fieldLists = utils.getFieldChangeLists(value,
							context.existingApplication,
							Application.SectionSet.of(new Application.SectionFlag[] { Application.SectionFlag.FIELDDEFINITIONS }));

					if (fieldLists != null) {
						deletedFields = fieldLists.get(ApplicationServiceUtils.DELETE_FIELDS);
						newFields = fieldLists.get(ApplicationServiceUtils.ADD_FIELDS);
					}
				} else {
					// A new application needs a repository field for every definition.
					newFields = fieldDefinitions;
				}
				
				List<ValidationError> validationErrors = new ArrayList<ValidationError>();

				try {
					RepositoryDetail reposDetails = context.repoMan.getRepositoryDetails(true);

					// determine if new app would be fulltext searchable
					boolean isFullText = true;
					if (value.getProperties() != null) {
						isFullText = value.getProperties().isFullTextSearch();
					} else if (context.existingApplication != null) {
						isFullText = context.existingApplication.getProperties().isFullTextSearch();
					}
					
					// If fetching the details throws, the exception is logged and both capacity
					// checks are skipped without an error.
					checkAllFields(newFields, deletedFields, validationErrors, reposDetails);	
					// The non-text limit applies only when the application is full text and
					// reposDetails.isOracleText() is true.
					if (isFullText && reposDetails.isOracleText()) {
						checkNonTextFields(newFields, deletedFields, validationErrors, reposDetails);
					}
				} catch (ImagingException e) {
					ExceptionHandler.logAndIgnoreException(e);
				}

				if (validationErrors.size() > 0) {
					throw new ValidationException(validationErrors);
				}
			}
		}

		private void checkAllFields(final List<Application.FieldDefinition> newFields,
				final List<Application.FieldDefinition> deletedFields, final List<ValidationError> validationErrors,
				final RepositoryDetail reposDetails) {
			// Compares the net field count with the repository's free fields. For example, 5 new
			// and 2 deleted need 3, so with 2 available VM-01042 is added.
			if (newFields.size() - deletedFields.size() > reposDetails.getAvailableFields()) {
				ValidationError validationError = Validator.newValidationError(
					"VM-01042", SessionContext.getUserLocale(), 
						String.valueOf(reposDetails.getAvailableFields()));
				validationErrors.add(validationError);
			}
		}
		
		private void checkNonTextFields(final List<Application.FieldDefinition> newFields,
				final List<Application.FieldDefinition> deletedFields, final List<ValidationError> validationErrors,
				final RepositoryDetail reposDetails) {		
			// Counts the net demand for non-TEXT fields. For example, 4 new non-TEXT fields minus
			// 1 deleted non-TEXT field gives 3, which is then compared with
			// getAvailableNonTextFields().
			long requiredNonTextFields = 0;
			for (Application.FieldDefinition fieldDef : newFields) {
				if (!fieldDef.getType().equals(FieldType.TEXT)) {
					requiredNonTextFields++;
				}
			}

			for (Application.FieldDefinition fieldDef : deletedFields) {
				if (!fieldDef.getType().equals(FieldType.TEXT)) {
					requiredNonTextFields--;
				}
			}

			if (requiredNonTextFields > reposDetails.getAvailableNonTextFields()) {
				ValidationError validationError = Validator.newValidationError(
					"VM-01043", SessionContext.getUserLocale(), 
						String.valueOf(reposDetails.getAvailableNonTextFields()));
				validationErrors.add(validationError);
			}
		}
	}

	/**
	 * RepositoryValidator must run before the properties, field-definition, repository-status and
	 * lifecycle checks because it fills context.repoMan. Each call receives the shared error list,
	 * and the collected errors are thrown together at the end.
	 */
	@Override
	public void validate(final Application value, final Context context) 
			throws ValidationException, ImagingException {
		List<ValidationError> validationErrors = new ArrayList<ValidationError>();

		Validator.validate(value, context, validationErrors, DefinitionValidator.class);
		Validator.validate(value, context, validationErrors, RequiredSectionsValidator.class);
		Validator.validate(value, context, validationErrors, RepositoryValidator.class);
		Validator.validate(value, context, validationErrors, PropertiesValidator.class);
		Validator.validate(value, context, validationErrors, FieldDefinitionsValidator.class);
		Validator.validate(value, context, validationErrors, RepositoryStatusValidator.class);

		// Security and document security use the same validator without the application context,
		// each only when its own section was requested.
		if (context.sectionSet.contains(Application.SectionFlag.SECURITY))
			Validator.validate(value.getSecurity(), validationErrors, SecurityValidator.class);

		if (context.sectionSet.contains(Application.SectionFlag.DOCUMENTSECURITY))
			Validator.validate(value.getDocumentSecurity(), validationErrors, SecurityValidator.class);

		Validator.validate(value, context, validationErrors, LifecyclePolicyValidator.class);
		Validator.validate(value, context, validationErrors, BpelConfigSectionValidator.class);

		if (validationErrors.size() > 0) {
			throw new ValidationException(validationErrors);
		}
	}
	
}
