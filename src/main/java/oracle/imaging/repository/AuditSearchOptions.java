package oracle.imaging.repository;

/**
 * Selects the audit history of one document: its name in the repository, its application, and the
 * document name (title) the history entries are labelled with.
 */
public class AuditSearchOptions
{
    private String documentName;
    /**
     * Stays 0 when never set.
     */
    private long appId;
    /**
     * Only labels the history entries; documentName selects the document.
     */
    private String title;

    public String getDocumentName()
    {
        return documentName;
    }

    public void setDocumentName(String documentName)
    {
        this.documentName = documentName;
    }

    public long getAppId()
    {
        return appId;
    }

    public void setAppId(long appId)
    {
        this.appId = appId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
