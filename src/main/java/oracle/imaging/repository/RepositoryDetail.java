package oracle.imaging.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * What Imaging needs to know about a repository: its type, what it can do and the room left for
 * application fields, plus named properties (system column names, document types, security
 * groups, ...). A bare detail describes a repository without limits or special abilities, such
 * as the file system repository.
 */
public class RepositoryDetail
{
    public enum TYPE { NONE, UCM10G, UCM11G }

    /**
     * False by default; only set when the caller asked for the complete detail.
     */
    private boolean completeDetail;
    private TYPE repositoryType = TYPE.NONE;
    private String databaseEngine;
    /**
     * Both abilities default to true, so a bare detail neither blocks imaging nor application
     * creation.
     */
    private boolean imagingCapable = true;
    private boolean createApplications = true;
    /**
     * Long.MAX_VALUE stands for no limit, so a bare detail never runs out of room for fields.
     */
    private long availableFields = Long.MAX_VALUE;
    private long availableNonTextFields = Long.MAX_VALUE;
    private boolean fastCheckinForced;
    private Map<String, String> properties = new HashMap<String, String>();

    public boolean isCompleteDetail()
    {
        return completeDetail;
    }

    public void setCompleteDetail(boolean completeDetail)
    {
        this.completeDetail = completeDetail;
    }

    public TYPE getRepositoryType()
    {
        return repositoryType;
    }

    public void setRepositoryType(TYPE repositoryType)
    {
        this.repositoryType = repositoryType;
    }

    /**
     * The name of the repository's search engine ("Database.Metadata" searches metadata only);
     * null when the repository has none.
     */
    public String getDatabaseEngine()
    {
        return databaseEngine;
    }

    public void setDatabaseEngine(String databaseEngine)
    {
        this.databaseEngine = databaseEngine;
    }

    public boolean isImagingCapable()
    {
        return imagingCapable;
    }

    public void setImagingCapable(boolean imagingCapable)
    {
        this.imagingCapable = imagingCapable;
    }

    public boolean isCreateApplications()
    {
        return createApplications;
    }

    public void setCreateApplications(boolean createApplications)
    {
        this.createApplications = createApplications;
    }

    public long getAvailableFields()
    {
        return availableFields;
    }

    public void setAvailableFields(long availableFields)
    {
        this.availableFields = availableFields;
    }

    public long getAvailableNonTextFields()
    {
        return availableNonTextFields;
    }

    public void setAvailableNonTextFields(long availableNonTextFields)
    {
        this.availableNonTextFields = availableNonTextFields;
    }

    public boolean isFastCheckinForced()
    {
        return fastCheckinForced;
    }

    public void setFastCheckinForced(boolean fastCheckinForced)
    {
        this.fastCheckinForced = fastCheckinForced;
    }

    /**
     * True when the search engine indexes document content, i.e. there is an engine and it is not
     * a metadata-only one.
     */
    public boolean isFullTextCapable()
    {
        // Case-insensitive substring test. "Database.Metadata" becomes "database.metadata", which
        // contains "metadata", so the result is false. A null engine is also false.
        return databaseEngine != null && !databaseEngine.toLowerCase().contains("metadata");
    }

    /**
     * True when the search engine is Oracle Text, where a full-text application has room for only
     * getAvailableNonTextFields non-text fields.
     */
    public boolean isOracleText()
    {
        // Also a case-insensitive substring test, so any engine name containing "OracleText" in
        // any case qualifies.
        return databaseEngine != null && databaseEngine.toLowerCase().contains("oracletext");
    }

    /**
     * Fast check-in is offered with the Oracle Text engine, and by a repository that forces it.
     */
    public boolean isFastCheckInCapable()
    {
        // The forced flag alone is enough; no search engine is needed.
        return fastCheckinForced || isOracleText();
    }

    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    public Map<String, String> getProperties()
    {
        // Returns the live map, so changes through it change this detail.
        return properties;
    }
}
