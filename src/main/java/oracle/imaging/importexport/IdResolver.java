package oracle.imaging.importexport;

import java.util.List;
import java.util.Map;

import oracle.imaging.ImportData;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;

/**
 * Scans the data and resolves any application or field IDs to current (local)
 * values.
 * This is necessary when importing data from another instance of Imaging.
 * <p>
 * Uses the provided {@link #dataMapping} to make the resolution. This maps
 * application ids to mappings, where each mapping contains an application id 
 * and a map of field ID's to their local values.
 */
public class IdResolver
{
    /**
     * Contains the mapped id's for an application.
     */
    public static class IdMapping
    {
        // the "new" application Id
        Long applicationId;
        
        // mapping of old field ids to the "new" ones
        private Map<Long, Long> fieldIdMap;
        
        /**
         * Constructor.
         * @param applicationId the "new" application Id.
         * @param fieldIdMap mapping of old field ids to the "new" ones
         */
        public IdMapping(Long applicationId, Map<Long, Long> fieldIdMap)
        {
            this.applicationId = applicationId;
            this.fieldIdMap = fieldIdMap;
        }

        private Long getApplicationId()
        {
            return applicationId;
        }
        
        private Long getFieldId(Long oldFieldId)
        {
            // For example, with fieldIdMap {5=12}, old id 5 maps to 12 while old id 7 maps to 0.
            Long value = fieldIdMap.get(oldFieldId);
            // for fields not found, just default them to zero so they are not used 
            if (value == null)
            {
                value = 0L;
            }
            return value;
        }
    }
    
    ImportData importData;
    
    private Map<Long, IdMapping> dataMapping;
    
    /**
     * Construct for conversion.
     * @param importData imported data to convert (in place)
     * @param dataMapping data mapping
     */
    public IdResolver(ImportData importData, Map<Long, IdMapping> dataMapping)
    {
        this.importData = importData;
        this.dataMapping = dataMapping;
    }
            
    /**
     * Converts the imported data to reference local ids.
     */
    public void resolve()
    {
        // All translation mutates the NameId objects inside importData in place; nothing is copied
        // or returned. Searches are handled first, then inputs.
        for (Search search : importData.getSearches())
        {
            for (Search.ApplicationExpression applicationTree : search.getSearchExpressions())
            {
                resolveSearchExpression(applicationTree.getApplicationId(), applicationTree.getSearchTree());
            }
            
            resolveSearchFormatting(search.getResultColumns());
        }
        
        for (Input input : importData.getInputs())
        {
            resolveInputMappings(input.getMappings());
        }
    }
    
    private void resolveSearchExpression(NameId applicationId, Search.Node searchTree)
    {
        if (searchTree != null)
        {
            if (searchTree instanceof Search.Condition)
            {
                Search.Condition searchCondition = (Search.Condition)searchTree;
                // A null application id or an application absent from dataMapping leaves the
                // condition untouched; only the field id is rewritten here, never the application
                // id of the expression.
                IdMapping dataMap = applicationId == null ? null : this.dataMapping.get(applicationId.getId());
                if (dataMap != null)
                {
                    // translate the field id's
                    NameId fieldNameId = searchCondition.getFieldDefinition();
                    // Unmapped field ids come back as 0, so a condition on a field missing from
                    // the mapping is rewritten to id 0 rather than left pointing at the foreign
                    // id.
                    long newFieldId = dataMap.getFieldId(fieldNameId.getId());
                    fieldNameId.setId(newFieldId);
                }
            }
            else
            {
                // Non-condition nodes are treated as operators and both operands are walked
                // recursively; null operands end the recursion at the top of this method.
                resolveSearchExpression(applicationId, searchTree.getLeftOperand());
                resolveSearchExpression(applicationId, searchTree.getRightOperand());
            }
        }
    }
    
    private void resolveSearchFormatting(List<Search.ResultColumn> formatting)
    {
        if (formatting != null)
        {
            for (Search.ResultColumn displayColumn : formatting)
            {
                for (Search.SelectedField selectedField : displayColumn.getSelectedFields())
                {
                    NameId appNameId = selectedField.getApplicationId();
                    // Keys of dataMapping are the old (source instance) application ids, so this
                    // lookup must run before appNameId is overwritten with the new id below.
                    IdMapping dataMap = this.dataMapping.get(appNameId.getId());
                    if (dataMap != null)
                    {
                        // translate the application id
                        long newAppId = dataMap.getApplicationId();
                        appNameId.setId(newAppId);
                        
                        // translate the field id
                        NameId fieldNameId = selectedField.getFieldId();
                        // A selected field may carry only an application id; the field id is
                        // translated only when present.
                        if (fieldNameId != null)
                        {
                            long newFieldId = dataMap.getFieldId(fieldNameId.getId());
                            fieldNameId.setId(newFieldId);
                        }
                    }
                }
            }
        }
    }
    
    private void resolveInputMappings(Input.Mappings inputMappings)
    {
        NameId appNameId = inputMappings.getApplication();
        // The application NameId is updated in place, so the same object must not be resolved
        // twice: a second pass would look up the new id as if it were an old one.
        IdMapping dataMap = this.dataMapping.get(appNameId.getId());
        if (dataMap != null)
        {
            // translate the application id
            long newAppId = dataMap.getApplicationId();
            appNameId.setId(newAppId);
         
            // translate the application field id associated with each field
            for (Input.FieldMap fieldMap : inputMappings.getPrimaryMappings())
            {          
                NameId fieldNameId = fieldMap.getApplicationField();
                long newFieldId = dataMap.getFieldId(fieldNameId.getId());
                fieldNameId.setId(newFieldId);
            }
        }
    }
}
