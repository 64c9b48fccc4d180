package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.application.ApplicationServiceUtils;

/**
 * An application change as a repository sees it: the application before and after, the sections
 * changed and the field definitions added, modified, deleted and existing before.
 */
public class ModifyApplicationData
{
    private Application modifiedApplication;
    /**
     * The stored state before the change; compare it with modifiedApplication to see what differs.
     */
    private Application existingApplication;
    private Application.SectionSet sectionSet;
    /**
     * The four lists are kept by reference, not copied.
     */
    private List<Application.FieldDefinition> addFields;
    private List<Application.FieldDefinition> modifyFields;
    private List<Application.FieldDefinition> deleteFields;
    private List<Application.FieldDefinition> existingFields;

    /**
     * @param modifiedApplication the application as it will be stored
     * @param existingApplication the application as stored before
     * @param sectionSet the sections changed
     * @param fieldChangeLists the field lists of ApplicationServiceUtils.getFieldChangeLists, or null
     *        when the fields are not changed (then every field list is null)
     */
    public ModifyApplicationData(Application modifiedApplication, Application existingApplication,
                                 Application.SectionSet sectionSet,
                                 List<List<Application.FieldDefinition>> fieldChangeLists)
    {
        this.modifiedApplication = modifiedApplication;
        this.existingApplication = existingApplication;
        this.sectionSet = sectionSet;
        // Without field changes all four lists stay null, not empty, so every getter below can
        // return null.
        if (fieldChangeLists != null)
        {
            // The outer list is read by the ApplicationServiceUtils index constants. It must hold
            // an entry at each index, or get throws IndexOutOfBoundsException.
            this.addFields = fieldChangeLists.get(ApplicationServiceUtils.ADD_FIELDS);
            this.modifyFields = fieldChangeLists.get(ApplicationServiceUtils.MODIFY_FIELDS);
            this.deleteFields = fieldChangeLists.get(ApplicationServiceUtils.DELETE_FIELDS);
            this.existingFields = fieldChangeLists.get(ApplicationServiceUtils.EXISTING_FIELDS);
        }
    }

    public Application getModifiedApplication()
    {
        return modifiedApplication;
    }

    public Application getExistingApplication()
    {
        return existingApplication;
    }

    public Application.SectionSet getSectionSet()
    {
        return sectionSet;
    }

    public List<Application.FieldDefinition> getAddFields()
    {
        return addFields;
    }

    public List<Application.FieldDefinition> getModifyFields()
    {
        return modifyFields;
    }

    public List<Application.FieldDefinition> getDeleteFields()
    {
        return deleteFields;
    }

    public List<Application.FieldDefinition> getExistingFields()
    {
        return existingFields;
    }
}
