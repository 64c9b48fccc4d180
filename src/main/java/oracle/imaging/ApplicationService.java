/*
 * Declares the operations on application definitions. Callers name applications by NameId and get
 * NameIds back from create and list, while Application.SectionSet chooses which sections a fetch
 * or modification covers; every call may fail with ImagingException.
 */
package oracle.imaging;

import java.util.List;

/**
 * Manages application definitions.
 */
public interface ApplicationService {
	NameId createApplication(Application application) throws ImagingException;

	/** Creates the application; ignoreDocSecurity leaves its document security unchecked. */
	NameId createApplication(Application application, boolean ignoreDocSecurity) throws ImagingException;

	void deleteApplication(NameId nameId) throws ImagingException;

	Application getApplication(NameId nameId, Application.SectionSet sectionSet) throws ImagingException;

	List<Application> getApplications(List<NameId> nameIds, Application.SectionSet sectionSet)
			throws ImagingException;

	List<NameId> listApplications(Application.Ability ability) throws ImagingException;

	void modifyApplication(Application application, Application.SectionSet sectionSet) throws ImagingException;
}
