package oracle.imaging.common;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

/**
 * Imaging document ids have the form "&lt;application id&gt;.&lt;repository document id&gt;", e.g.
 * "12.DOC_000042". The repository part may itself contain dots.
 */
public class DocumentId
{
    private DocumentId()
    {
    }

    /**
     * @return the document id of a repository document in an application
     */
    public static String get(long applicationId, String repositoryDocId)
    {
        return applicationId + "." + repositoryDocId;
    }

    /**
     * @return the part after the first dot
     * @throws ImagingException TCM-00007 when the id has no dot
     */
    public static String getRepositoryDocId(String documentId) throws ImagingException
    {
        // Splits at the first dot, so "12.DOC.A" gives "DOC.A".
        return documentId.substring(dotIndex(documentId) + 1);
    }

    /**
     * @return the application id, the number before the first dot
     * @throws ImagingException TCM-00007 when the id has no dot
     */
    public static long getApplicationId(String documentId) throws ImagingException
    {
        // A part before the dot that is not a number, as in "ab.X" or ".X", throws
        // NumberFormatException rather than ImagingException.
        return Long.parseLong(documentId.substring(0, dotIndex(documentId)));
    }

    private static int dotIndex(String documentId) throws ImagingException
    {
        // A null id gets the same TCM-00007 as an id without a dot.
        int index = documentId == null ? -1 : documentId.indexOf('.');
        if (index < 0)
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00007", new String[0]);
        }
        return index;
    }
}
