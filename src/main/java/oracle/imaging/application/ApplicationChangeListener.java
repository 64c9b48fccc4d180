package oracle.imaging.application;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ValidationError;

/**
 * Internal. Callback run by the application service before an application is modified or
 * deleted. A listener reports the definitions of its own area that the change would break; it
 * changes nothing. Any returned error stops the change.
 */
public interface ApplicationChangeListener
{
    /**
     * Called before a modify that changes the field definitions or the full text setting.
     *
     * @param modifiedApplication the application as it will be stored
     * @param deletedFields the fields the modify removes
     * @param changedFields the existing fields the modify keeps (and may change)
     * @return the validation errors found, empty if none
     */
    List<ValidationError> applicationUpdate(Application modifiedApplication,
                                            List<Application.FieldDefinition> deletedFields,
                                            List<Application.FieldDefinition> changedFields);

    /**
     * Called before an application is deleted.
     *
     * @param appId id of the application to delete
     * @return the validation errors found, empty if none
     */
    List<ValidationError> applicationDelete(long appId);
}
