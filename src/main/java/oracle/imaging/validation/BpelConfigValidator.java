/*
 * Validates a workflow's BPEL configuration in stages: required fields first, then the connection,
 * then the composite, service and operation named in it, and last the payload mapping against the
 * operation's payload definition. The nested validators share one Context, which carries the
 * requested sections and field definitions in and the loaded composites and resolved composite,
 * service and operation out. A later stage that finds its inputs missing from the Context runs the
 * stage before it itself, so it can also be run alone. Each stage either throws at once or
 * collects errors into a list that ends in a single ValidationException. All lookups go through
 * one discovery service that is created lazily and held in a static field.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Application.WorkflowConfig.PayloadItem;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.WorkflowFunction;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.bpel.BpelDiscoveryService;
import oracle.imaging.bpel.BpelDiscoveryServiceImpl;
import oracle.imaging.bpel.BpelOperation;
import oracle.imaging.bpel.BpelPayloadItem;
import oracle.imaging.bpel.PayloadMapping;
import oracle.imaging.common.StringHelper;
import oracle.imaging.session.SessionContext;

/**
 * Its validate method runs the nested validators in order and stops the lookup stages at the first
 * one that adds an error.
 */
public class BpelConfigValidator
    extends Validator.ContextValidator<Application.WorkflowConfig, BpelConfigValidator.Context>
{
    /**
     * Shared by every validator and every call, because it is static; it stays null until
     * getBpelService first runs.
     */
    private static BpelDiscoveryService bpelService;
    
    /**
     * Every nested validator reaches the discovery service only through this method, so the first
     * caller creates the BpelDiscoveryServiceImpl and all later calls reuse it.
     */
    public static BpelDiscoveryService getBpelService()
    {
    if (bpelService == null)
    {
      bpelService = new BpelDiscoveryServiceImpl();
    }
    return bpelService;
  }
    /**
     * Each nested validator checks context.sections for its own section and does nothing when that
     * section was not requested.
     */
    public static enum Sections
    {
        GENERAL, COMPONENT, PAYLOAD, ATTACHMENTURL
    }

    /**
     * Mutable state for one validation run; the constructor sets only the inputs, and the
     * validators fill in the lookup results so later stages can reuse them instead of repeating
     * the discovery calls.
     */
    public static class Context
    {
        List<Application.FieldDefinition> fieldDefinitions;
        EnumSet sections;
        /**
         * Null until ConnectionValidator loads it; CompositePropertiesValidator treats null as the
         * sign that it must run ConnectionValidator first.
         */
        List<BpelComposite> composites;
        /**
         * Each of these three is reset to null at the start of its own lookup, so it stays null
         * when the name is blank or the level above it was not resolved.
         */
        BpelComposite composite;
        BpelComposite.Service service;
        BpelOperation operation;

        public Context(EnumSet sectionSet, List<Application.FieldDefinition> aFieldDefinitionsList)
        {
            fieldDefinitions = aFieldDefinitionsList;
            sections = sectionSet;
        }
    }

    /**
     * Checks only that a connection is set; the list here can hold at most one error, so it throws
     * with one error or none.
     */
    public static class ConnectionRequiredValidator
        extends Validator.ContextValidator<Application.WorkflowConfig, Context>
    {
        public void validate(Application.WorkflowConfig value, Context context)
            throws ValidationException
        {
            if (context.sections.contains(Sections.GENERAL))
            {
                List<ValidationError> validationErrors = new ArrayList();
                if (value.getConnection() == null)
                {
                    validationErrors.add(newValidationError("VM-06001", SessionContext.getUserLocale()));
                }
                if (validationErrors.size() > 0)
                {
                    throw new ValidationException(validationErrors);
                }
            }
        }
    }

    /**
     * Checks all three names before throwing, so a config missing the composite DN, service and
     * operation yields three errors in one exception.
     */
    public static class CompositePropertiesRequiredValidator
        extends Validator.ContextValidator<Application.WorkflowConfig, Context>
    {
        public void validate(Application.WorkflowConfig value, Context context)
            throws ValidationException
        {
            if (context.sections.contains(Sections.COMPONENT))
            {
                List<ValidationError> validationErrors = new ArrayList();
                if (value.getCompositeDn() == null)
                {
                    validationErrors.add(newValidationError("VM-06005", SessionContext.getUserLocale()));
                }
                if (value.getService() == null)
                {
                    validationErrors.add(newValidationError("VM-06006", SessionContext.getUserLocale()));
                }
                if (value.getOperation() == null)
                {
                    validationErrors.add(newValidationError("VM-06007", SessionContext.getUserLocale()));
                }
                if (validationErrors.size() > 0)
                {
                    throw new ValidationException(validationErrors);
                }
            }
        }
    }
    
    /**
     * Skips the check when no connection is set, because ConnectionRequiredValidator reports that
     * case.
     */
    public static class ConnectionValidator
        extends Validator.ContextValidator<Application.WorkflowConfig, BpelConfigValidator.Context>
    {
        public void validate(Application.WorkflowConfig value, BpelConfigValidator.Context context)
                throws ValidationException
        {
            if (context.sections.contains(BpelConfigValidator.Sections.GENERAL))
            {
                if (value.getConnection() != null)
                {
                    // If the definition does not exist, no error is raised here and
                    // context.composites stays null, so the composite lookup later returns without
                    // error.
                    boolean exists = false;
                    try
                    {
                        exists = BpelConfigValidator.getBpelService().definitionExists(value.getConnection());
                    }
                    catch (ImagingException e)
                    {
                        // A lookup failure becomes a validation error carrying the connection name
                        // and the exception text, so it reaches the caller with the other errors.
                        throw newValidationException("VM-06008", SessionContext.getUserLocale(), 
                                value.getConnection().getName(), e.toString());
                    }
                    if (exists)
                    {
                        try
                        {
                            // Loaded once per run; later stages read the composites from the
                            // context rather than asking the service again.
                            context.composites = BpelConfigValidator.getBpelService().getComposites(value.getConnection());
                        }
                        catch (ImagingException e)
                        {
                            throw newValidationException("VM-06009", SessionContext.getUserLocale(), 
                                    e.toString());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Resolves the names in order composite, then service, then operation, since each lookup
     * searches inside the result of the one before it.
     */
    public static class CompositePropertiesValidator
        extends Validator.ContextValidator<Application.WorkflowConfig, BpelConfigValidator.Context>
    {
        public void validate(Application.WorkflowConfig value, BpelConfigValidator.Context context)
                throws ImagingException, ValidationException
        {
            String compositeDn = value.getCompositeDn();
            String serviceName = value.getService();
            String operationName = value.getOperation();
            
            if (context.sections.contains(BpelConfigValidator.Sections.COMPONENT))
            {
                // Lets this validator run alone, for example from PayloadMappingValidator; if that
                // still leaves composites null, validateComposite returns without error.
                if (context.composites == null)
                {
                    Validator.validate(value, context, BpelConfigValidator.ConnectionValidator.class);
                }
                validateComposite(context, compositeDn);
                validateService(context, serviceName);
                validateOperation(context, operationName);
            }
        }

        private void validateComposite(BpelConfigValidator.Context context, String compositeDn)
            throws ValidationException
        {
            context.composite = null;
            // A blank DN or no loaded composite list is not an error here; the required-field
            // check covers a missing DN.
            if(compositeDn == null || compositeDn.length() <= 0 || context.composites == null)
            {
                return;
            }

            // Exact, case-sensitive match on the composite DN, and the first match wins.
            for (BpelComposite composite:  context.composites)
            {
                if (compositeDn.equals(composite.getCompositeDn()))
                {
                    context.composite = composite;
                    break;
                }
            }
            // Reached only when a DN was given and a list was loaded, so no match means the DN is
            // not among the composites on the connection.
            if (context.composite == null)
            {
                throw newValidationException("VM-06010", SessionContext.getUserLocale(), compositeDn);
            }
        }
        
        private void validateService(BpelConfigValidator.Context context, String serviceName)
            throws ValidationException
        {
            context.service = null;
            if(serviceName == null || serviceName.length() <= 0 || context.composite == null)
            {
                return;
            }
            
            // A composite with a null services list is treated like one with no services, which
            // leads to the not-found error below.
            if (context.composite.getServices() != null)
            {
                // This loop has no break, so if two services share the name, the last one is kept.
                for (BpelComposite.Service service:  context.composite.getServices())
                {
                    if (serviceName.equals(service.getName()))
                    {
                        context.service = service;
                    }
                }
            }
            if (context.service == null)
            {
                throw newValidationException("VM-06011", SessionContext.getUserLocale(), serviceName);
            }
        }

        private void validateOperation(BpelConfigValidator.Context context, String operationName) 
                throws ValidationException, ImagingException
        {
            context.operation = null;
            // Returns silently when the service was not resolved, so a bad composite or service
            // name leaves only the error from that earlier level.
            if(operationName == null || operationName.length() <= 0 || context.service == null)
            {
                return;
            }

            // Operations are not cached in the context; they are fetched for the resolved service
            // on every call, and an ImagingException from the fetch propagates as it is.
            List<BpelOperation> operations = BpelConfigValidator.getBpelService().getOperations(context.service);
            if (operations != null) 
            {
                for (BpelOperation operation: operations)
                {
                    if (operationName.equals(operation.getName()))
                    {
                        context.operation = operation;
                        break;
                    }
                }
            }
            if (context.operation == null)
            {
                throw newValidationException("VM-06012", SessionContext.getUserLocale(), operationName);
            }
        }
    }
    
    /**
     * Checks the mapping entries against the payload definition of the resolved operation,
     * collecting every error before throwing once.
     */
    public static class PayloadMappingValidator
        extends Validator.ContextValidator<Application.WorkflowConfig, BpelConfigValidator.Context>
    {
        
        /**
         * Upper bound on the length of a mapped value for simple payload items that are not
         * supporting content.
         */
        private static final int PAYLOAD_VALUE_MAX_LENGTH = 255;
        /**
         * Upper bound on the length of a simple payload item's id.
         */
        private static final int PAYLOAD_MAX_LENGTH = 255;
        
        public void validate(Application.WorkflowConfig value, BpelConfigValidator.Context context)
            throws ImagingException, ValidationException
        {
            List<PayloadItem> mappingItems = value.getPayloadMapping();

            if (context.sections.contains(BpelConfigValidator.Sections.PAYLOAD))
            {
                // Resolves service and operation through the composite stage if the context lacks
                // them; a ValidationException from that stage propagates out.
                if (context.service == null || context.operation == null)
                {
                    Validator.validate(value, context, BpelConfigValidator.CompositePropertiesValidator.class);
                }
                // With no resolved operation there is no payload definition to check against, so
                // the payload checks are skipped without an error.
                if (context.operation != null)
                {
                    List<ValidationError> validationErrors = new ArrayList();
                    List<BpelPayloadItem> payloadItems = BpelConfigValidator.getBpelService().getPayloadDefinition(context.operation);

                    if (mappingItems != null) 
                    {
                        validatePayloadMapping(mappingItems, payloadItems, context.fieldDefinitions, validationErrors);
                    }
                    // Runs even when mappingItems is null, so required payload items are still
                    // reported as unmapped.
                    validatePayloadItems(mappingItems, payloadItems, validationErrors);
                    if (validationErrors.size() > 0)
                    {
                        throw new ValidationException(validationErrors);
                    }
                }
             }
        }
        
        /**
         * For each mapping entry, the key must name an item somewhere in the payload definition,
         * and the entry's type must be accepted by that item's type; FORMAT_VALUE entries skip the
         * type check.
         */
        static void validatePayloadMapping(List<PayloadItem> mappingItems, List<BpelPayloadItem> payloadItems,
                                           List<Application.FieldDefinition> fieldDefinitions, List<ValidationError> validationErrors)
        {
            String mappingKey;
            BpelPayloadItem payloadItem;
            if (mappingItems != null) 
            {
                for (PayloadItem mappingItem: mappingItems)
                {
                    mappingKey = mappingItem.getKey();
                    // The search descends into complex items, so a key may name a nested item as
                    // well as a top-level one.
                    payloadItem = getBpelPayloadItem(mappingKey, payloadItems);
                    if (payloadItem == null)
                    {
                        // mapping key must be in the payload
                        validationErrors.add(newValidationError("VM-06016", SessionContext.getUserLocale(), 
                                String.valueOf(mappingKey)));
                    }
                    else
                    {
                        WorkflowFunction mapFunction = mappingItem.getMappingFunction();
                        String value = mappingItem.getValue();
                        if (mapFunction.equals(WorkflowFunction.FORMAT_VALUE))
                        {
                          // value is a template for format value. ignore type checking for now... 
                          continue;  
                        }
                       
                        WorkflowFunction.FunctionType mappingType = null;
                        // For DOCUMENT_FIELDVALUE the value is an application field name, and the
                        // type comes from that field's type rather than from the function.
                        if (mapFunction.equals(WorkflowFunction.DOCUMENT_FIELDVALUE))
                        {
                            Application.FieldDefinition appField = getApplicationFieldDefinition(fieldDefinitions, value);
                            // An unknown field is reported as VM-06014 only when field definitions
                            // were supplied; with null definitions mappingType stays null and the
                            // type check is skipped.
                            if (appField != null)
                            {
                                mappingType = PayloadMapping.getMappingType(appField.getType());
                            }
                            else if (fieldDefinitions != null)
                            {
                                validationErrors.add(newValidationError("VM-06014", SessionContext.getUserLocale(),
                                        mappingKey, value));
                            }
                        }
                        else
                        {
                          // Every other function supplies its own type.
                          mappingType = mapFunction.getType();
                        }
                        // A null mappingType (unknown field) skips this check, so one bad entry
                        // yields at most the VM-06014 error, not a second type error.
                        if (mappingType != null && !mappingType.mapsToPayloadType(payloadItem.getType(), payloadItem.isComplexType()))
                        {
                            validationErrors.add(newValidationError("VM-06015", SessionContext.getUserLocale(),
                                        mappingKey, mapFunction.name(), payloadItem.getType()));
                        }
                    }
                }
            }
        }

        /**
         * Returns BPEL payload item with the given mapping key  
         */
        static BpelPayloadItem getBpelPayloadItem(String mappingKey, List<BpelPayloadItem> bpelPayloadItems)
        {
           // Depth-first search: each item's id is compared, then the parts of a non-simple item
           // are searched before moving to the next sibling, so the first match in that order is
           // returned; a null or empty key returns null.
           if (mappingKey != null && mappingKey.length() > 0)
            {
              for (BpelPayloadItem payloadItem: bpelPayloadItems)
                {
                    if (mappingKey.equals(payloadItem.getId()))
                    {
                        return payloadItem;
                    }
                    if (!payloadItem.isSimpleType())
                    {
                        BpelPayloadItem complexItem = getBpelPayloadItem(mappingKey, payloadItem.getComplexItemParts());
                        if (complexItem != null)
                        {
                            return complexItem;
                        }
                    }
                }
            }
            return null;
        }
        
        /**
         * Walks the payload definition recursively with the same mapping list at every depth. A
         * simple item is checked for a missing required mapping, id length and its mapped value. A
         * complex item has only its supporting-content value checked before its parts are visited.
         */
        static void validatePayloadItems(List<PayloadItem> mappingItems, List<BpelPayloadItem> payloadItems, 
                                           List<ValidationError> validationErrors)
        {
            String id;
            PayloadItem mappingItem;
            String value;
            WorkflowFunction bpelFunction;
            if (payloadItems != null) 
            {
                for (BpelPayloadItem payloadItem: payloadItems)
                {
                    id = payloadItem.getId();
                    mappingItem = getMappingItem(mappingItems, id);
                    if (payloadItem.isSimpleType())
                    {
                        if (payloadItem.isRequired() && mappingItem == null)
                        {
                            // Example: a SUPPORTING_CONTENT mapping keyed "order" covers required
                            // items "order.line" and also "orderX", because the test is a plain
                            // string prefix on the id.
                            boolean isInsideSupportingContent = false;
                            if (mappingItems != null)
                            {
                                // iterate over mappingItems and find if s/c is mapped qualifying payloadItem
                                for (PayloadItem innerItem : mappingItems)
                                {
                                    if (innerItem.getMappingFunction() == WorkflowFunction.SUPPORTING_CONTENT
                                            && id.startsWith(innerItem.getKey()))
                                    {
                                        isInsideSupportingContent = true;
                                        break;
                                    }
                                }
                            }
                            if (!isInsideSupportingContent)
                            {
                                validationErrors.add(newValidationError
                                        ("VM-06013", SessionContext.getUserLocale(), id));
                            }
                        }
                        // Example: an id of 256 characters exceeds the limit of 255 and adds
                        // VM-06019 with the id and "255".
                        if (id != null && id.length() > PAYLOAD_MAX_LENGTH)
                        {
                            validationErrors.add(newValidationError
                                    ("VM-06019", SessionContext.getUserLocale(), id, String.valueOf(PAYLOAD_MAX_LENGTH)));
                        }
                        if (mappingItem != null)
                        {
                            value = mappingItem.getValue();
                            bpelFunction = mappingItem.getMappingFunction();
                            // A blank value is an error only for functions that require a value;
                            // it is not checked for length.
                            if (StringHelper.isNullOrEmpty(value, true))
                            {
                                if (bpelFunction.isValueRequired())
                                {
                                    validationErrors.add(newValidationError
                                            ("VM-06017", SessionContext.getUserLocale(), mappingItem.getKey(),
                                            bpelFunction.getLabel(SessionContext.getUserLocale())));
                                }
                            }
                            else if (bpelFunction.equals(WorkflowFunction.SUPPORTING_CONTENT))
                            {
                                validateSupportingContent(validationErrors, mappingItem, value, bpelFunction);
                            }
                            else if (value.length() > PAYLOAD_VALUE_MAX_LENGTH)
                            {
                                validationErrors.add(newValidationError
                                        ("VM-06018", SessionContext.getUserLocale(), mappingItem.getKey(),
                                         bpelFunction.getLabel(SessionContext.getUserLocale()), String.valueOf(PAYLOAD_VALUE_MAX_LENGTH)));
                            }
                        }
                    }
                    else
                    {
                        // Only a supporting-content mapping on a complex item is checked; other
                        // mappings on complex items are accepted here.
                        if (mappingItem != null)
                        {
                            bpelFunction = mappingItem.getMappingFunction();
                            if (bpelFunction.equals(WorkflowFunction.SUPPORTING_CONTENT))
                            {
                                value = mappingItem.getValue();
                                validateSupportingContent(validationErrors, mappingItem, value, bpelFunction);
                            };
                        }
                        // Recurses with the full mapping list, since mapping keys are item ids at
                        // any depth.
                        validatePayloadItems(mappingItems, payloadItem.getComplexItemParts(), validationErrors);
                    }
                }
            }
        }

       /**
        * Splits the value into a key at index 0 and an XPath expression at index 1, and checks
        * each part on its own, so one value can add two errors.
        */
       private static void validateSupportingContent(List<ValidationError> validationErrors,
                                                     PayloadItem mappingItem, String value, WorkflowFunction bpelFunction)
        {
            String[] scUrlValue = PayloadMapping.parseSupportingContentValue(value);
            String sckey = scUrlValue[0];
            String xPathExp = scUrlValue[1];
            
            // The key may be at most 30 characters; for example, a 31-character key adds VM-06022
            // with the limit "30".
            if (StringHelper.isNullOrEmpty(sckey, true))
            {
                validationErrors.add(newValidationError("VM-06020", 
                          SessionContext.getUserLocale(), mappingItem.getKey(), bpelFunction.getLabel(SessionContext.getUserLocale())));
            }
            else if (sckey.length() > 30)
            {
                validationErrors.add(newValidationError("VM-06022", SessionContext.getUserLocale(),
                            mappingItem.getKey(), bpelFunction.getLabel(SessionContext.getUserLocale()), 
                            String.valueOf(30)));
            }

            // The XPath expression may be at most 224 characters; a blank one adds VM-06021
            // instead.
            if (StringHelper.isNullOrEmpty(xPathExp, true))
            {
                validationErrors.add(newValidationError("VM-06021", SessionContext.getUserLocale(),
                            mappingItem.getKey(), bpelFunction.getLabel(SessionContext.getUserLocale())));
            }
            else if (xPathExp.length() > 224)
            {
                validationErrors.add(newValidationError("VM-06023", SessionContext.getUserLocale(),
                                    mappingItem.getKey(), bpelFunction.getLabel(SessionContext.getUserLocale()), 
                                    String.valueOf(224)));
            }
        }
        /**
         * Finds the ApplicationField with the fieldName from list of fieldDefinitions
         */
        private static Application.FieldDefinition getApplicationFieldDefinition(List<Application.FieldDefinition> fieldDefinitions, String fieldName)
        {
            Application.FieldDefinition appField = null;
            if (fieldDefinitions != null)
            {
                for (Application.FieldDefinition fieldDef: fieldDefinitions)
                {
                    // Exact, case-sensitive name match where the first match wins; null
                    // definitions or no match give null.
                    if (fieldDef.getName().equals(fieldName))
                    {
                        appField = fieldDef;
                        break;
                    }
                }
            }
            return appField;
        }

        /**
         * Returns the first mapping entry whose key equals the id exactly, or null when the list
         * is null or has no such key.
         */
        private static PayloadItem getMappingItem(List<PayloadItem> payloadMapping, String id)
        {
            if (payloadMapping != null)
            {
                for (PayloadItem item: payloadMapping)
                {
                    if (id.equals(item.getKey()))
                    {
                        return item;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Does nothing for a null config; otherwise both required-field checks always run first and
     * add their errors to one shared list.
     */
    public void validate(Application.WorkflowConfig value, Context context) 
       throws ImagingException, ValidationException
    {
        if (value != null)
        {
            List<ValidationError> validationErrors = new ArrayList();
            Validator.validate(value, context, validationErrors, ConnectionRequiredValidator.class);
            Validator.validate(value, context, validationErrors, CompositePropertiesRequiredValidator.class);

            // When the session is T2P, only the presence of the fields is checked. The connection,
            // composite, service, operation and payload are never looked up, and errors from the
            // two required-field checks are thrown before this return.
            if (SessionContext.getSessionData().isT2P())
            {
                if (validationErrors.size() > 0)
                {
                    throw new ValidationException(validationErrors);
                }
                return;
            }

            // Remembers the count so far, so each lookup stage runs only if the stage before it
            // added no new errors; errors from the required checks do not stop the connection
            // stage.
            int errorCount = validationErrors.size();
            Validator.validate(value, context, validationErrors, ConnectionValidator.class);
            // Example: with one required-field error, errorCount is 1; if the connection stage
            // adds none, the count is still 1 and the composite stage runs.
            if (validationErrors.size() == errorCount)
            {
                Validator.validate(value, context, validationErrors, CompositePropertiesValidator.class);
                if (validationErrors.size() == errorCount)
                {
                    Validator.validate(value, context, validationErrors, PayloadMappingValidator.class);
                }
            }

            // All collected errors, from the required checks and from the lookup stages, are
            // thrown together in one exception.
            if (validationErrors.size() > 0)
            {
                throw new ValidationException(validationErrors);
            }
        }
    }
}
