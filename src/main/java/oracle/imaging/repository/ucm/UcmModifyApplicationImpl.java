/*
 * Sends a changed application definition to the modify-application service, then updates the
 * caller's ApplicationContext from the reply. The definition travels as an attached transfer file.
 * Field changes travel as four result sets in a data binder: a snapshot of the existing fields,
 * plus rows for fields being modified, added and deleted. Field ids map to repository column names
 * and column order through keys in the context, so those entries must already exist for current
 * fields. After the call, any warning in the reply is stored in the context, and lifecycle and
 * field entries are refreshed according to the section set.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationException;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataBinderImpl;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * Modifies an existing application in a UCM repository.
 * 
 */
public class UcmModifyApplicationImpl extends UcmRepositoryOperationImpl
{
  /**
   * Name under which the serialized application definition file is attached to the request.
   */
  private final String APP_DATA_NAME = "ApplicationData";
  private final String MODIFY_APP_SERVICE = "IPM_MODIFY_APPLICATION";

  /**
   * Column names shared by the existing-field and modify-field result sets; they are
   * package-private constants.
   */
  static final String APP_FIELD_RS_COL_IPM_ID = "IpmAppFieldId";
  static final String APP_FIELD_RS_COL_IPM_NAME = "IpmAppFieldName";
  static final String APP_FIELD_RS_COL_UCM_NAME = "IpmAppMetaFieldName";
  static final String APP_FIELD_RS_COL_ORDER = "IpmFieldOrder";
  static final String APP_FIELD_RS_COL_REQUIRED = "IpmFieldRequired";
  static final String APP_FIELD_RS_COL_DEFAULT = "IpmFieldDefaultValue";
  static final String APP_FIELD_RS_COL_INDEXED = "IpmFieldIndexed";

  /**
   * Names under which the four field result sets are added to the data binder.
   */
  static final String EXISTING_APP_FIELDS_RS = "ExistingFields";
  static final String DELETE_APP_FIELDS_RS = "DeleteFields";
  static final String MODIFY_APP_FIELDS_RS = "ModifyFields";
  static final String ADD_APP_FIELDS_RS = "AddFields";

  public UcmModifyApplicationImpl(Connection.Details connectionDetails)
  {
    super(connectionDetails);
  }

  /**
   * existingFields only decides whether field result sets are sent; the existing-field rows are
   * built from existingApplication's definitions. A ServiceException is converted with its cause
   * kept, and any other exception from the try block is wrapped in an ImagingException using the
   * session user's locale.
   */
  void modifyApplication(Application modifiedApplication, Application existingApplication,
      List<Application.FieldDefinition> existingFields, List<Application.FieldDefinition> deleteFields,
      List<Application.FieldDefinition> modifyFields, List<Application.FieldDefinition> addFields,
      Application.SectionSet sectionSet, ApplicationContext contextData) throws ImagingException,
      ValidationException
  {
    TimingLogPoint lp = logger.entering(this.getClass(), "modifyApplication");
    try
    {
      Map<String, String> serviceParams = UcmRequest.createServiceParams();
      // The repository id and viewer URL format are read from context entries that must already be
      // present.
      serviceParams.put("ipmAppId",
          contextData.get("REPOSITORY_APP_ID"));
      serviceParams.put("ipmViewerUrlFormat",
          contextData.get("IPM_VIEWER_URL_FORMAT"));
      serviceParams.put("ipmSystemGuid", UcmAppUtils.getSystemGUID());

      TransferFile appDefFile = UcmAppUtils.getApplicationTransferFile(modifiedApplication);
      UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, MODIFY_APP_SERVICE, serviceParams,
          appDefFile, APP_DATA_NAME);
      // Replaces the default request timeout with the value from getAppTimeout.
      request.setTimeout(getAppTimeout());
      // Stays empty when no field result sets are needed, and is still attached to the request at
      // the end.
      DataBinder fieldDataBinder = new DataBinderImpl();

      // We need to update the fields in the application. Build up the data binder for the update.
      boolean fullTextChanged = (existingApplication.getProperties().isFullTextSearch() != modifiedApplication
          .getProperties().isFullTextSearch());
      // Field result sets are sent when the full-text flag flipped or the field-definitions
      // section is requested, and only if existingFields is non-null. For example, full-text going
      // from false to true without FIELDDEFINITIONS in the set still sends them.
      if ((fullTextChanged // always send along the field definitions if the full-text property changed, as is indicated
                           // on the section.
          || sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS)) && existingFields != null)
      {
        // Existing-field rows fill all seven columns.
        DataResultSet existingFieldsRS = new DataResultSetImpl();
        // Build up the fields
        ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_IPM_ID));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_IPM_NAME));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_UCM_NAME));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_ORDER));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_REQUIRED));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_DEFAULT));
        fields.add(new DataResultSet.Field(APP_FIELD_RS_COL_INDEXED));

        existingFieldsRS.setFields(fields);

        // now populate each of the rows

        for (Application.FieldDefinition fieldDef : existingApplication.getFieldDefinitions())
        {
          // The repository column name and order come from context keys derived from the field id,
          // and are null if the key is absent.
          String contextDataKey = UcmInternalConstants.Context.getFieldNameKey(fieldDef.getId());
          String ucmColName = contextData.get(contextDataKey);

          String contextDataOrderKey = UcmInternalConstants.Context.getColumnOrderKey(fieldDef.getId());
          String ucmColOrder = contextData.get(contextDataOrderKey);

          DataObject nextRow = new DataObjectImpl();
          nextRow.put(APP_FIELD_RS_COL_IPM_ID, Long.valueOf(fieldDef.getId()).toString());
          nextRow.put(APP_FIELD_RS_COL_IPM_NAME, fieldDef.getName());
          nextRow.put(APP_FIELD_RS_COL_UCM_NAME, ucmColName);
          nextRow.put(APP_FIELD_RS_COL_ORDER, ucmColOrder);
          nextRow.put(APP_FIELD_RS_COL_REQUIRED, Boolean.toString(fieldDef.isRequired()));
          Document.FieldValue defaultVal = new Document.FieldValue(fieldDef, fieldDef.getDefaultValue());
          // A null converted default is sent as an empty string, so the default column never holds
          // null.
          String defaultAsString = (super.getUcmAcceptableValue(defaultVal) != null) ? super
              .getUcmAcceptableValue(defaultVal) : "";
          nextRow.put(APP_FIELD_RS_COL_DEFAULT, defaultAsString);
          nextRow.put(APP_FIELD_RS_COL_INDEXED, Boolean.toString(fieldDef.isIndexed()));

          existingFieldsRS.addRow(nextRow);
        }

        fieldDataBinder.addResultSet(EXISTING_APP_FIELDS_RS, existingFieldsRS);

        // Modify the existing fields that have changed
        DataResultSet modifyFieldsRS = new DataResultSetImpl();
        // Build up the fields
        modifyFieldsRS.setFields(fields);

        // Modify rows reuse the seven-column header but fill only id, name, repository column name
        // and order; required, default and indexed are left unset.
        for (Application.FieldDefinition modifyField : modifyFields)
        {
          String contextDataKey = UcmInternalConstants.Context.getFieldNameKey(modifyField.getId());
          String ucmColName = contextData.get(contextDataKey);

          String contextDataOrderKey = UcmInternalConstants.Context.getColumnOrderKey(modifyField.getId());
          String ucmColOrder = contextData.get(contextDataOrderKey);

          DataObject nextRow = new DataObjectImpl();
          nextRow.put(APP_FIELD_RS_COL_IPM_ID, Long.valueOf(modifyField.getId()).toString());
          nextRow.put(APP_FIELD_RS_COL_IPM_NAME, modifyField.getName());
          nextRow.put(APP_FIELD_RS_COL_UCM_NAME, ucmColName);
          nextRow.put(APP_FIELD_RS_COL_ORDER, ucmColOrder);

          modifyFieldsRS.addRow(nextRow);
        }

        fieldDataBinder.addResultSet(MODIFY_APP_FIELDS_RS, modifyFieldsRS);

        // Add the fields that have been added
        DataResultSet addedFieldsRS = new DataResultSetImpl();
        // Build up the fields
        ArrayList<DataResultSet.Field> addedSetFields = new ArrayList<DataResultSet.Field>();
        // Added fields have no repository column mapping in the context yet, so only their name is
        // sent.
        addedSetFields.add(new DataResultSet.Field(APP_FIELD_RS_COL_IPM_NAME));
        addedFieldsRS.setFields(addedSetFields);

        for (Application.FieldDefinition addedField : addFields)
        {
          DataObject nextRow = new DataObjectImpl();
          nextRow.put(APP_FIELD_RS_COL_IPM_NAME, addedField.getName());
          addedFieldsRS.addRow(nextRow);
        }

        fieldDataBinder.addResultSet(ADD_APP_FIELDS_RS, addedFieldsRS);

        // Delete the fields that have been deleted.
        DataResultSet deleteFieldsRS = new DataResultSetImpl();
        // Build up the fields
        ArrayList<DataResultSet.Field> deleteSetFields = new ArrayList<DataResultSet.Field>();
        // Deleted fields are identified only by their repository column name from the context.
        deleteSetFields.add(new DataResultSet.Field(APP_FIELD_RS_COL_UCM_NAME));
        deleteFieldsRS.setFields(deleteSetFields);

        for (Application.FieldDefinition deletefield : deleteFields)
        {
          String contextDataKey = UcmInternalConstants.Context.getFieldNameKey(deletefield.getId());
          String ucmColName = contextData.get(contextDataKey);
          DataObject nextRow = new DataObjectImpl();
          nextRow.put(APP_FIELD_RS_COL_UCM_NAME, ucmColName);
          deleteFieldsRS.addRow(nextRow);
        }

        fieldDataBinder.addResultSet(DELETE_APP_FIELDS_RS, deleteFieldsRS);
      }

      // Attached even when empty, so the request always carries a binder.
      request.setDataBinder(fieldDataBinder);
      UcmResponse response = request.makeServiceCall();
      // check if there is a warning message
      UcmAppUtils.addWarningMessageIfPresent(contextData, response);
      updateContextData(modifiedApplication, sectionSet, contextData, response);
    }
    catch (ServiceException e)
    {
      // Caught before the general Exception clause so that repository service errors keep their
      // specific conversion.
      throw convertRepositoryErrorWithCause(e);
    }
    catch (Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(lp);
    }
  }

  /**
   * Updates the application context data with the lifecycle policy and field metadata information.
   */
  private void updateContextData(Application modifiedApplication, Application.SectionSet sectionSet,
      ApplicationContext contextData, UcmResponse response)
  {
    // Refreshes the lifecycle policy data only when that section was part of the change.
    if (sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY))
    {
      UcmAppUtils.updateLifecyclePolicyData(modifiedApplication, contextData);
    }
    // Depends only on the section flag, not on a full-text change, so a change to full-text alone
    // does not refresh the field entries here.
    if (sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS))
    {
      // Updates the context field name keys and the name and order of the field defs.
      UcmAppUtils.removeUnusedContextFieldEntries(modifiedApplication.getFieldDefinitions(), contextData);

      // The reply's IpmAppFields record set supplies the repository column names and order for the
      // current fields.
      UcmResponse.RecordSet appFieldsRS = response.getRecordSet("IpmAppFields");
      UcmAppUtils.updateContextFieldEntries(modifiedApplication.getFieldDefinitions(), contextData, appFieldsRS);

    }
  }
}
