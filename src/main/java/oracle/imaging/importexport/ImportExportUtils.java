package oracle.imaging.importexport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import oracle.imaging.Application;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.session.SessionContext;

/**
 * Helpers of the import of definitions from an export file.
 */
public class ImportExportUtils
{
    private ImportExportUtils()
    {
    }

    /**
     * The definition of the system with that class (Application, Input or Search) and name,
     * with every section the import may change.
     *
     * @return the definition, or null when there is none the user may see (or it cannot be read)
     */
    public static Definition getExistingDefinition(Class defClass, String name, ServicesFactory servicesFactory)
    {
        // No lookup is made for a blank name; it counts as no existing definition.
        if (name == null || name.trim().length() == 0)
        {
            return null;
        }
        NameId nameId = new NameId(name);
        try
        {
            if (Application.class.equals(defClass))
            {
                return servicesFactory.getApplicationService().getApplication(nameId,
                    Application.SectionSet.allExcept(Application.SectionFlag.PERMISSIONS,
                        Application.SectionFlag.DOCUMENTPERMISSIONS, Application.SectionFlag.HISTORY));
            }
            if (Input.class.equals(defClass))
            {
                return servicesFactory.getInputService().getInput(nameId,
                    Input.SectionSet.allExcept(Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY));
            }
            // Any class other than Application or Input ends here.
            return servicesFactory.getSearchService().getSearch(nameId,
                Search.SectionSet.allExcept(Search.SectionFlag.PERMISSIONS, Search.SectionFlag.HISTORY));
        }
        catch (ImagingException e)
        {
            // not found (TCM-00026) is the usual case
            ExceptionHandler.logAndIgnoreException(e);
            // Every ImagingException, whatever its cause, gives null.
            return null;
        }
    }

    /**
     * Builds the import data of the definitions named by the parameters, read from the export
     * file and set up as the parameters say.
     *
     * @param currentUser the user importing
     * @throws ImagingException TCM-16003 when the file does not hold a definition asked for
     */
    public static ImportData getImportData(String exportFileName, List<ImportParameters> importParamsList,
                                           InProcessServicesFactory servicesFactory, SecurityMember currentUser)
        throws IOException, JAXBException, ImagingException
    {
        ExportFile exportFile = ExportFile.getInstance(exportFileName);

        ImportData importData = new ImportData();
        // The lists are set up first, so the adds below can use the getters. An empty parameter
        // list gives three empty lists.
        importData.setApplications(new ArrayList<Application>());
        importData.setInputs(new ArrayList<Input>());
        importData.setSearches(new ArrayList<Search>());

        // the identity lookups of the parameters run in the importing user's session
        boolean bindSession = SessionContext.getThreadLocal().get() == null;
        if (bindSession)
        {
            SessionContext.getThreadLocal().set(servicesFactory.getSessionData());
        }
        try
        {
            for (ImportParameters importParams : importParamsList)
            {
                Class defClass = importParams.getDefinitionClass();
                // This is the object held by the export file, and apply changes it in place. The
                // same name given twice adds the same object twice.
                Definition definition = exportFile.findDefinition(defClass, importParams.getName());
                if (definition == null)
                {
                    // The first definition missing ends the whole import, and nothing is returned.
                    throw new ImagingException(SessionContext.getUserLocale(), "TCM-16003",
                        defClass.getSimpleName(), importParams.getName());
                }
                importParams.apply(definition, currentUser);

                if (definition instanceof Application)
                {
                    importData.getApplications().add((Application)definition);
                }
                else if (definition instanceof Input)
                {
                    importData.getInputs().add((Input)definition);
                }
                else
                {
                    // Anything that is neither an Application nor an Input is cast to Search.
                    importData.getSearches().add((Search)definition);
                }
            }
        }
        finally
        {
            if (bindSession)
            {
                // Removed in finally, so the binding does not outlive a lookup or apply that
                // throws.
                SessionContext.getThreadLocal().remove();
            }
        }
        return importData;
    }
}
