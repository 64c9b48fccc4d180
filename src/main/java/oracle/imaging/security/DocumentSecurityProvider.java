package oracle.imaging.security;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;

/**
 * Providers of document level security for an Application; getDocumentSecurity may return null
 * when nothing is found.
 */
public interface DocumentSecurityProvider
{
    /**
     * Get Security information on the given application. This should return a List of DocumentSecurity objects, one for
     * every security member which is granted access to the DocumentType. If no object found, this might return a null list;
     */
    public List<Application.DocumentSecurity> getDocumentSecurity(Application d) throws ImagingException;

    /**
     * Deletes Security on a DocumentType. Implementors will perform the action as a bulk operation
     */
    public void deleteDocumentSecurity(Application d) throws ImagingException;
}
