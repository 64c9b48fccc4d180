package oracle.imaging.security;

import java.util.List;

import javax.persistence.EntityManager;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;

/**
 * Interface required to be implemented by providers that handle security operations on IPM
 * definition objects such as Application
 */

public interface DefinitionSecurityProvider
{
    /**
     * Lists the names and IDs of the DocumentType/Application objects that the current user has a
     * requested ability to
     *
     * @param ability the access to list (read, create, update, delete)
     * @param criteria Annotation or one or more NameIds by which to filter the list
     * @param systemViewOnly whether or not to apply the security filter
     * @return a list of NamedIds that matches the filters
     * @throws ImagingException 
     **/
     List<oracle.imaging.NameId> listDefinitions(DefinitionManager.Ability ability, Object criteria, String securableObjectQualifier,
                                                    boolean systemViewOnly) throws ImagingException;

    /**
     * Interrogates the security for a DocumentType
     *
     * @param definition the DocumentType definition
     **/
    public void getDefinitionSecurity(Definition definition) throws ImagingException;

    /**
     * Sets the security on a DocumentType
     *
     * @param definition the DocumentType definition to set
     **/
    public void updateDefinitionSecurity(Definition definition,
                                         EntityManager em) throws ImagingException;

    /**
     * Deletes security on a DocumentType
     *
     * @param definition the DocumentType definition to delete
     **/
    public void deleteDefinitionSecurity(Definition definition,
                                         EntityManager em) throws ImagingException;

    /**
     * Declared on the interface so every provider implements it, even though callers may not use
     * it.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void loadDefinitionPermissions(Definition definition,EntityManager em) throws ImagingException;
}
