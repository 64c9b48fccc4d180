/*
 * Answers application change callbacks by reporting which saved searches would become invalid,
 * returning one ValidationError per affected search and changing nothing. Each public method opens
 * an EntityManager and passes it to private finders. The finders run native SQL against the latest
 * version of each search definition, and the manager is closed in a finally block. An update
 * checks deleted fields and, for full-text applications, every non-indexed field; a delete checks
 * every search that names the application.
 */
package oracle.imaging.search;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import oracle.imaging.Application;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.application.ApplicationChangeListener;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator;

/**
 * Callback when an application is modified or deleted.  The rules here are:
 * 
 * 1) If an application field is deleted, any search referencing that field will become invalid
 * 2) If a field previously indexed, but not now is, if that application is part of a full text
 *    search any search referencing that field will become invalid
 * 3) If the application is deleted any referencing search is invalid
 *  
 */
public class SearchApplicationListener implements ApplicationChangeListener
{
  /**
   * The inner subquery keeps only the highest DEFINITION_VERSION per DEFINITION_ID, so a search
   * whose older version used the application is not reported. DISTINCT collapses a search that
   * lists the application several times.
   */
  private static final String findSearchesByApplication =
  "SELECT DISTINCT DEF.NAME " +
  "FROM SEARCH_APP_ITEM APPITEM " +
  "INNER JOIN (SELECT D.DEFINITION_ID, D.NAME, D.DEFINITION_VERSION FROM DEFINITION D " +
  "WHERE D.DEFINITION_VERSION = " +
  "(SELECT MAX(D2.DEFINITION_VERSION) FROM DEFINITION D2 WHERE D2.DEFINITION_ID = D.DEFINITION_ID)) DEF " +
  "ON (APPITEM.SEARCH_ID = DEF.DEFINITION_ID AND APPITEM.SEARCH_VERSION = DEF.DEFINITION_VERSION) " +
  "WHERE APPITEM.APPLICATION_ID = ?";

  /**
   * Uses the same join narrowed to one field: parameter 1 is the application id and parameter 2
   * the field id. FIELD_ID can only come from SEARCH_APP_ITEM, since DEF selects no such column.
   */
  private static final String findSearchesByField =
  "SELECT DISTINCT DEF.NAME " +
  "FROM SEARCH_APP_ITEM APPITEM " +
  "INNER JOIN (SELECT D.DEFINITION_ID, D.NAME, D.DEFINITION_VERSION FROM DEFINITION D " +
  "WHERE D.DEFINITION_VERSION = " +
  "(SELECT MAX(D2.DEFINITION_VERSION) FROM DEFINITION D2 WHERE D2.DEFINITION_ID = D.DEFINITION_ID)) DEF " +
  "ON (APPITEM.SEARCH_ID = DEF.DEFINITION_ID AND APPITEM.SEARCH_VERSION = DEF.DEFINITION_VERSION) " +
  "WHERE APPITEM.APPLICATION_ID = ? AND FIELD_ID = ?";

  /**
   * Used here only to open entity managers for the native queries.
   */
  private DefinitionManager<Search> definitionManager = new DefinitionManager<Search>(Search.class);
  
  public List<ValidationError> applicationUpdate(final Application modifiedApplication,
                                                 final List<Application.FieldDefinition> deletedFields,
                                                 final List<Application.FieldDefinition> changedFields)
  {
    // Each call gets its own EntityManager, which is closed in finally even when a query throws,
    // so the finders must not keep it.
    EntityManager em = definitionManager.openEntityManager();
    try
    {
      // findFields returns a new ArrayList, so the non-indexed errors can be appended to it;
      // deleted-field errors come first in the result.
      List<ValidationError> validationErrorList = findFields(em,modifiedApplication.getId(),deletedFields);
      // Note we can't list out changed fields any changed field with non-indexed with full-text enabled may invalidate
      // an executeable search
      validationErrorList.addAll(findNonIndexedFields(em,modifiedApplication));

      return validationErrorList;
    }
    finally
    {
      em.close();
    }
  }

  public List<ValidationError> applicationDelete(final long appId)
  {
    EntityManager em = definitionManager.openEntityManager();
    try
    {
      List<ValidationError> validationErrorList = findApplications(em,appId);

      return validationErrorList;
    }
    finally
    {
      em.close();
    }
  }

  private List<ValidationError> findApplications(EntityManager em, final long appId)
  {
    Query namedQuery = null;
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();

    // An id of 0 skips the query and the empty list is returned.
    if (appId != 0)
    {
      // Positional parameter 1 binds the application id to the single placeholder.
      namedQuery = em.createNativeQuery(findSearchesByApplication);
      namedQuery.setParameter(1,appId);

      try
      {
        // Each NAME value becomes a VM-07006 error in the user's locale, with the search name as
        // its argument.
        List<String> searchesThatWillBeInvalidatedByDeletingApp = namedQuery.getResultList();
        for (String searchName:searchesThatWillBeInvalidatedByDeletingApp)
        {
          validationErrors.add(Validator.newValidationError("VM-07006",SessionContext.getUserLocale(),searchName));
        }
      }
      catch (NoResultException e)
      {
        // A NoResultException is logged and ignored, so that lookup adds no errors.
        ExceptionHandler.logAndIgnoreException(e);
      }

    }

    return validationErrors;
  }

  /**
   * For each deleted field, reports every latest-version search in this application that
   * references it.
   */
  private List<ValidationError> findFields(EntityManager em,final long appId,
                                           final List<Application.FieldDefinition> deletedFields)
  {
    Query namedQuery = null;
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();

    if (appId != 0)
    {
      String fieldNames = "";
      for (Application.FieldDefinition field : deletedFields) 
      {
        if (fieldNames.length() > 0)
          fieldNames+=", ";
        fieldNames+="'"+field.getName()+"'";
      }
      
      // The query is created once and reused: parameter 1 stays fixed while parameter 2 is rebound
      // for each field before it runs.
      namedQuery = em.createNativeQuery(findSearchesByField);
      namedQuery.setParameter(1,appId);
     
      // An empty deletedFields list runs no queries and yields an empty list.
      for (Application.FieldDefinition field : deletedFields) 
      {
        String fieldName = "'"+field.getName()+"'";
        namedQuery.setParameter(2,field.getId());
        try
        {
          List<String> searchesThatWillBeInvalidatedByDeletingField = namedQuery.getResultList();
          for (String searchName:searchesThatWillBeInvalidatedByDeletingField)
          {
            // Names are quoted for display. For example, field Amount used by search Invoices
            // gives VM-07007 the arguments 'Amount' and 'Invoices'.
            String formattedSearchName = "'"+searchName+"'";
            validationErrors.add(
                Validator.newValidationError("VM-07007",
                                            SessionContext.getUserLocale(),fieldName,formattedSearchName));
          }
        }
        catch (NoResultException e)
        {
          ExceptionHandler.logAndIgnoreException(e);
        }
      }
    }

    return validationErrors;
  }

  /**
   * Checks every field that is currently not indexed, not just the changed ones, so a field that
   * was already unindexed before this change is reported as well.
   */
  private List<ValidationError> findNonIndexedFields(EntityManager em,final Application modifiedApplication)
  {
    Query namedQuery = null;
    List<ValidationError> validationErrors = new ArrayList<ValidationError>();

    // Both conditions must hold; id 0, or full-text search turned off, returns an empty list.
    if (!(modifiedApplication.getId() == 0) && modifiedApplication.getProperties().isFullTextSearch())
    {
      namedQuery = em.createNativeQuery(findSearchesByField);
      namedQuery.setParameter(1,modifiedApplication.getId());
      
      for (Application.FieldDefinition field : modifiedApplication.getFieldDefinitions()) 
      {
        String fieldName = "'"+field.getName()+"'";
        // Indexed fields are skipped. With field A indexed and field B not, only B's id is bound
        // and queried, and any hits produce VM-07009 errors naming 'B'.
        if (!field.isIndexed())
        {
          namedQuery.setParameter(2,field.getId());
          try
          {
            List<String> searchesThatWillBeInvalidated = namedQuery.getResultList();
            for (String searchName:searchesThatWillBeInvalidated)
            {
              String formattedSearchName = "'"+searchName+"'";
              validationErrors.add(
                  Validator.newValidationError("VM-07009",SessionContext.getUserLocale(),fieldName,formattedSearchName));
            }
          }
          catch (NoResultException e)
          {
            ExceptionHandler.logAndIgnoreException(e);
          }
        }
      }
    }

    return validationErrors;
  }
}
