package oracle.imaging.search.data;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.GetSearchApplicationItemData;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;

public class SearchContextData
{
    /**
     * An internal class used to keep the search's Application Definitions along with a map of the
     * client's Application IDs and Names that allow the Application Definitions to be looked up.
     */
    static class ApplicationDefMap
    {
        DefinitionManager appManager;
        HashMap<Long, Application> applicationsInSearch;
        HashMap<Long, Long> applicationsInSearchById;
        HashMap<String, Long> applicationsInSearchByName;

        ApplicationDefMap()
        {
            appManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);
            applicationsInSearch = new HashMap<Long, Application>();
            applicationsInSearchById = new HashMap<Long, Long>();
            applicationsInSearchByName = new HashMap<String, Long>();
        }

        /**
         * Place the Application Named Identifier into the Application Definition map
         *
         * @param applicationNameId the Application Named Identifer
         * @throws ImagingException
         */
        void addApplication(NameId applicationNameId) throws ImagingException
        {
            Long applicationId = new Long(applicationNameId.getId());
            String applicationName = applicationNameId.getName();


             // A positive id is the lookup key; otherwise the name is used, so a NameId with id 0
             // and a name is matched by name alone.
             if (applicationId > 0)
            {
                if (!applicationsInSearchById.containsKey(applicationId))
                {
                    // The index is the number of applications already stored, so definitions are
                    // numbered 0, 1, 2 in the order first seen; the by-id and by-name maps both
                    // point at that index.
                    Long appIndexId = new Long(applicationsInSearch.size());
                    Application applicationDef =
                            (Application) appManager.findDefinition(applicationNameId);
                    // An application that cannot be found stops the whole search load rather than
                    // being skipped.
                    if (applicationDef == null)
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
                    }
                    applicationsInSearch.put(appIndexId, applicationDef);
                    applicationsInSearchById.put(new Long(applicationDef.getId()), appIndexId);
                    applicationsInSearchByName.put(applicationDef.getName(), appIndexId);
                }
            }
            else
            {
                if (!applicationsInSearchByName.containsKey(applicationName))
                {
                    Long appIndexId = new Long(applicationsInSearch.size());
                    Application applicationDef =
                            (Application) appManager.findDefinition(applicationNameId);
                    if (applicationDef == null)
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
                    }
                    applicationsInSearch.put(appIndexId, applicationDef);
                    applicationsInSearchById.put(new Long(applicationDef.getId()), appIndexId);
                    applicationsInSearchByName.put(applicationDef.getName(), appIndexId);
                }
            }
        }

        /**
         * Add the Search Results' Selected Field to the map and return the Repository Application
         * Item
         *
         * @param selectedField A Search Results' Selected Field
         * @return Return a map Item with the Selected Field Definition's Repository Items
         * @throws ImagingException
         */
        PersistedSearch.RepositoryApplicationItem addSelectedField(Search.SelectedField selectedField) throws ImagingException
        {

            NameId fieldId = selectedField.getFieldId();

            // A selected field with neither a field id nor a property contributes nothing, and the
            // caller must skip the null result.
            if (fieldId == null && selectedField.getProperty() == null)
            {
                return null;
            }

            NameId applicationId = selectedField.getApplicationId();

            PersistedSearch.RepositoryApplicationItem item = addField(applicationId, fieldId, null);

            // Writes the NameId objects back onto the selected field; addField reassigns only its
            // own local copy of fieldId, so these are the same references read above.
            selectedField.setApplicationId(applicationId);
            selectedField.setFieldId(fieldId);

            return item;
        }



    /**
     * Add the Search Condition's field to the map and return the Repository Application Item
     *
     * @param applicationId  the Search's Application Id
     * @param condition      an Search Condition
     * @return Return a map Item with the Selected Field Definition's Repository Items
     * @throws ImagingException
     */
    PersistedSearch.RepositoryApplicationItem addConditionField(NameId applicationId, Search.Condition condition)
            throws ImagingException
    {
        NameId fieldId = condition.getFieldDefinition();

        // The condition's application is the expression's application, not one carried on the
        // condition itself.
        PersistedSearch.RepositoryApplicationItem item = addField(applicationId, fieldId, condition.getProperty());

        condition.setFieldDefinition(fieldId);

        return item;
    }

    /**
     * Add the field to the client's mapping and return the Repository Application Item.
     *
     * @param applicationId  the Search's Application Id
     * @param fieldId        the Field Definition's Id object
     * @param property       a Document Property or null if no Document Property
     * @return Return a map Item with the Selected Field Definition's Repository Items
     * @throws ImagingException
     */
    PersistedSearch.RepositoryApplicationItem addField(NameId applicationId,
                                       NameId fieldId, Search.Condition.Property property) throws ImagingException
    {

        // The application must already have been registered with addApplication; otherwise
        // getApplication returns null and the next dereference fails.
        Application selectedFieldApp = getApplication(applicationId);

        Application.FieldDefinition field = null;

        if (fieldId != null)
        {
            field = findField(fieldId, selectedFieldApp);

            if (field != null)
            {
                // When the field is found, the local id is rebuilt from the definition, so a
                // name-only reference gains the real id and canonical name.
                fieldId = new NameId(field.getId(), field.getName());
            }
        }

        ApplicationContext contextData = appManager.getApplicationContextData(new NameId(selectedFieldApp.getId(), selectedFieldApp.getName()) );
        RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(contextData);
        GetSearchApplicationItemData data = new GetSearchApplicationItemData(selectedFieldApp, field, property);

        return repositoryManager.getSearchApplicationItem(data, contextData)   ;
    }

        private Application getApplication(NameId applicationId) {
            Application selectedApp;

            // Same id-or-name rule as addApplication, so the key chosen here matches the key used
            // when the application was stored.
            if (applicationId.getId() > 0)
            {
                selectedApp =
                applicationsInSearch.get(applicationsInSearchById.get(new Long(applicationId
                        .getId())));
            }
            else
            {
                selectedApp =
                applicationsInSearch.get(applicationsInSearchByName.get(applicationId.getName()));
            }
            return selectedApp;
        }
    }

    /**
     * Loads the Application Context Data into the search object.
     *
     * @param search The search object to load
     **/
    public
    static void LoadApplicationContextData(PersistedSearch search) throws ImagingException
    {
            // The map is rebuilt from scratch and replaces whatever map the search held before.
            search.setRepositoryApplicationMap(completeSearchFormatValues(search));
    }

    /**
     * Process column information in search object to set all needed column information.
     */
    public static PersistedSearch.RepositoryApplicationMap completeSearchFormatValues(
            PersistedSearch search) throws ImagingException
    {
        PersistedSearch.RepositoryApplicationMap repositoryApplicationMap = new PersistedSearch.RepositoryApplicationMap();

        try
        {
            ApplicationDefMap applicationDefinitionMap = new ApplicationDefMap();

            //Add Application Definitions to search map for the result columns
            for (Search.ResultColumn column : search.getResultColumns())
            {
                for (Search.SelectedField selectedField : column.getSelectedFields())
                {
                    // Registering the application before adding the field is required because
                    // addField looks it up in this map.
                    applicationDefinitionMap.addApplication(selectedField.getApplicationId());
                    PersistedSearch.RepositoryApplicationItem item = applicationDefinitionMap.addSelectedField(selectedField);
                    if (item != null)
                    {
                        repositoryApplicationMap.addRepositoryApplicationItem(item);
                    }
                }
            }

            // A null expression list is replaced by an empty one, which the search keeps
            // afterwards, so the loop below never sees null.
            if (search.getSearchExpressions() == null)
            {
                search.setSearchExpressions(new ArrayList<Search.ApplicationExpression>());
            }

            //Place search condition field identifier in the map
            for (Search.ApplicationExpression appTree : search.getSearchExpressions())
            {
                // Null entries in the expression list are skipped.
                if (appTree != null)
                {
                    applicationDefinitionMap.addApplication(appTree.getApplicationId());
                    addFieldFromTree(repositoryApplicationMap, applicationDefinitionMap,
                            appTree.getApplicationId(), appTree.getSearchTree());
                }
            }

            return repositoryApplicationMap;
        }
        catch (ImagingException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**
     * Add Field Item to Application Map from a Node
     *
     * @param repositoryApplicationMap The Application Map to store the Item
     * @param applicationDefinitionMap Map used to look up the Application Definitions
     * @param applicationId The Application Named Identifier
     * @param tree The saved Search operand tree
     * @throws ImagingException
     */
    private static void addFieldFromTree(PersistedSearch.RepositoryApplicationMap repositoryApplicationMap,
                                         ApplicationDefMap applicationDefinitionMap, NameId applicationId, Search.Node tree)
            throws ImagingException
    {
        if (tree != null)
        {
            // Leaves are cast to Condition; a leaf of another Node type would fail the cast. Inner
            // nodes are walked left then right, so items are added in left-to-right leaf order.
            if (tree.isLeaf())
            {
                Search.Condition condition = (Search.Condition) tree;
                repositoryApplicationMap.addRepositoryApplicationItem(applicationDefinitionMap
                        .addConditionField(applicationId, condition));
            }
            else
            {
                addFieldFromTree(repositoryApplicationMap, applicationDefinitionMap, applicationId,
                        tree.getLeftOperand());
                addFieldFromTree(repositoryApplicationMap, applicationDefinitionMap, applicationId,
                        tree.getRightOperand());
            }
        }
    }

    /**
     * Lookup FieldDefinition in application for a client's reference.
     * <p/>
     * findField The Field Definition's Named Identifier
     * application  The Field Definition's Application
     */
    public static Application.FieldDefinition findField(NameId findField, Application application)
    {
        if (findField != null)
        {
            for (Application.FieldDefinition field : application.getFieldDefinitions())
            {
                // Matches on equal id, or on a case-insensitive name match when a name is given;
                // the first field in definition order that matches wins.
                if ((findField.getId() == field.getId()) ||
                        ((findField.getName() != null) && (field.getName().compareToIgnoreCase(
                                findField.getName()) == 0)))
                {
                    return field;
                }
            }
        }

        return null;
    }
}
