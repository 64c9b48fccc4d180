package oracle.imaging.importexport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import oracle.imaging.Application;
import oracle.imaging.Definition;
import oracle.imaging.ExportData;
import oracle.imaging.Input;
import oracle.imaging.Search;

/**
 * An export file: the XML form of the ExportData that an export produced.
 */
public class ExportFile
{
    private ExportData exportData;

    private ExportFile(ExportData exportData)
    {
        this.exportData = exportData;
    }

    /**
     * Reads the export file.
     *
     * @param fileName path of the file
     * @throws IOException when the file cannot be read
     * @throws JAXBException when the file holds no export data
     */
    public static ExportFile getInstance(String fileName) throws IOException, JAXBException
    {
        File file = new File(fileName);
        if (!file.isFile())
        {
            throw new FileNotFoundException(fileName);
        }
        // the expression nodes are subclasses, named so that they are read back as such
        JAXBContext jaxbContext = JAXBContext.newInstance(ExportData.class, Search.Condition.class, Search.Conjunction.class);
        // The declared type binds the root element whatever its name.
        ExportData exportData = jaxbContext.createUnmarshaller().unmarshal(new StreamSource(file), ExportData.class).getValue();
        return new ExportFile(exportData);
    }

    public Date getExportFileDate()
    {
        return exportData.getExportFileDate();
    }

    public String getExportComments()
    {
        return exportData.getExportComments();
    }

    /** The applications exported, never null. */
    public List<Application> getApplications()
    {
        // When the data has no list, a new empty one is returned, so additions to it are not kept.
        return nonNull(exportData.getApplications());
    }

    /** The applications that exported searches and inputs use, never null. */
    public List<Application> getDependentApplications()
    {
        return nonNull(exportData.getDependentApplications());
    }

    /** The inputs exported, never null. */
    public List<Input> getInputs()
    {
        return nonNull(exportData.getInputs());
    }

    /** The searches exported, never null. */
    public List<Search> getSearches()
    {
        return nonNull(exportData.getSearches());
    }

    /**
     * Finds a definition of the file by its class (Application, Input or Search) and its name
     * (ignoring case); applications are also looked for among the dependent applications.
     *
     * @return the definition, or null if the file has none of that name
     */
    public Definition findDefinition(Class defClass, String name)
    {
        List<? extends Definition> definitions;
        if (Application.class.equals(defClass))
        {
            // A copy, so that the dependent applications are not added to the list that
            // getApplications returned. The exported applications come first, so they win a name
            // match.
            List<Application> applications = new ArrayList<Application>(getApplications());
            applications.addAll(getDependentApplications());
            definitions = applications;
        }
        else if (Input.class.equals(defClass))
        {
            definitions = getInputs();
        }
        else
        {
            // Any other class, null included, is looked up among the searches.
            definitions = getSearches();
        }
        for (Definition definition : definitions)
        {
            // Definitions without a name are skipped, and a null name matches nothing. The first
            // match in list order wins.
            if (definition.getName() != null && definition.getName().equalsIgnoreCase(name))
            {
                return definition;
            }
        }
        return null;
    }

    private static <T> List<T> nonNull(List<T> list)
    {
        return list != null ? list : new ArrayList<T>();
    }
}
