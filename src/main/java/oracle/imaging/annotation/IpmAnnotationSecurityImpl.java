package oracle.imaging.annotation;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import oracle.external.annots.AnnotValidateException;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.imaging.Application;
import oracle.imaging.AuditEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.RenderingException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.StringHelper;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.surfaces.session.AnnotationId;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;

/**
 * This class contains annotation helper functions extracted out of
 * IpmAnnotationServiceImpl. Same function was needed in Document Service
 * Implementation without having to make an external call through the
 * Annotation Service. Code Duplication had to be avoided by extracting the common functions
 */
public class IpmAnnotationSecurityImpl {
	
	 /**
	   * Applies security rules to annotation data and returns filtered annotations stream
	   */
	public InputStream getAnnotations(DefinitionManager<Application> contextDataFactory,
	   	     long appId, String documentId, long version) throws ImagingException
	{
		// Returns the annotations filtered by the caller's annotation permissions on the
		// application.
		boolean annotateHidden;
		boolean annotateRestricted;
		boolean annotateStandard;
		final AnnotSerializer serializer = new AnnotSerializer();
		final NameId applicationNameID = new NameId(appId);
		// retrieve application context data
		final ApplicationContext contextData = contextDataFactory.getApplicationContextData(applicationNameID);
		// Fails with TCM-03029 when the application has no context data.
		if (contextData.isEmpty()) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-03029", new String[0]);
		}
		// get user's annotation permissions
		final Document.Permissions docPerms = IpmSecurityManager.getDocumentPermissions(appId);
		annotateHidden=docPerms.getAnnotateHidden();
		annotateRestricted=docPerms.getAnnotateRestricted();
		annotateStandard=docPerms.getAnnotateStandard();
		
		// get annotations from repository, a missing stream is ok for getting annots
		final RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
		InputStream annotStream = repository.getAnnotations(documentId, version, contextData);
		
		try
		{
			// Create whole new set of annotations with no user security if stream was empty
			if (null == annotStream) {
				// A missing stored stream is treated as an empty set, so callers always get a
				// serialized stream back.
				annotStream = serializer.serializeAnnotations(new AnnotationSet());
			}
			
			// if user can see it all we are done
			if (annotateHidden && annotateRestricted && annotateStandard !=false) {
				return annotStream;
			}
			
			// filter out protected items not allowed
			AnnotationSet filteredAnnotations = serializer.deserializeAnnotationStream(annotStream);
			if (!annotateHidden) {
				// Hidden annotations are removed entirely. The other types stay, marked with the
				// user's security.
				filteredAnnotations.extractHiddenAnnotations();
			}
			
			filteredAnnotations.setUserSecurity(annotateStandard, annotateRestricted, annotateHidden);

			if (!annotateHidden && !annotateRestricted && !annotateStandard) {
				// A user with no annotation permission at all also loses rotation annotations.
				filteredAnnotations.extractRotationAnnotations();
			}
			return serializer.serializeAnnotations(filteredAnnotations);
		}
		catch (final RenderingException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		}
	}
	  
	public void setAnnotations(DefinitionManager<Application> contextDataFactory,		
								      	long appId, String documentId, InputStream annotStream) 
	throws ImagingException 
	{
		// A page count of 0 is passed to the repository.
		setAnnotations(contextDataFactory, appId, documentId, annotStream, 0);
    }
		
	/**
	   * Applies security rules to annotation data and forwards to repository to save annotations.
       * @param pageCount - page count passed on to the repository
	   */
	public void setAnnotations(DefinitionManager<Application> contextDataFactory, 
	  				long appId, String documentId, InputStream annotStream, int pageCount) 
		throws ImagingException 
	{
		boolean annotateHidden = false;
		boolean annotateRestricted = false;
		boolean annotateStandard = false;
		
		if (null == annotStream) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-03004", new String[0]);
		}
		
		final NameId applicationNameID = new NameId(appId);
		// retrieve application context data
		final ApplicationContext contextData = contextDataFactory.getApplicationContextData(applicationNameID);
		// get user's annotation permissions
		final Document.Permissions docPerms = IpmSecurityManager.getDocumentPermissions(appId);
		annotateHidden=docPerms.getAnnotateHidden();
		annotateRestricted=docPerms.getAnnotateRestricted();
		annotateStandard=docPerms.getAnnotateStandard();
	
		final AnnotSerializer serializer = new AnnotSerializer();
		try {
           
			// deserialize into annotation object set and validate structure
			AnnotationSet incomingAnnotations = serializer.deserializeAnnotationStream(annotStream);
			incomingAnnotations.validate();

			// delete all of the read-only annotations as they are non-modifiable by the user
			incomingAnnotations.deleteReadOnlyAnnotations();

			// reject any incoming annotation type the user is not allowed to modify
			if ((incomingAnnotations.containsHidden() && !annotateHidden) ||
			    (incomingAnnotations.containsRestricted() && !annotateRestricted) ||
			    (incomingAnnotations.containsStandard() && !annotateStandard))
			{
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-03024", new String[0]);
			}
            // get all current annotations from repository, doesn't error if doesn't exist
            final RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
            // -1 reads the current version. The existing set is needed both to keep types the user
            // cannot change and to detect edits.
            final InputStream existingStream = repository.getAnnotations(documentId, -1L, contextData);
            AnnotationSet existingAnnotations = null;
            if (null != existingStream){
               existingAnnotations = serializer.deserializeAnnotationStream(existingStream);
            }
            else {
                existingAnnotations = new AnnotationSet();
            }

			// if no incoming annotations and no existing annotations, then bail out
			if(0 == incomingAnnotations.getCount() && 0 == existingAnnotations.getCount()) {
				return;
			}
			
			// user may not modify any annotation type
			if (!annotateHidden && !annotateRestricted && !annotateStandard) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-03024", new String[0]);
			}

			// fill in unique id, created and modified fields for all new annotations
			updateNewAnnots(documentId, incomingAnnotations, existingAnnotations);

			// add back in existing annotations of types the user is not allowed to change
			if (!annotateHidden) {
				incomingAnnotations.mergeAnnotationList(existingAnnotations.extractHiddenAnnotations());
			}
			if (!annotateRestricted){
				incomingAnnotations.mergeAnnotationList(existingAnnotations.extractRestrictedAnnotations());
			}
			if (!annotateStandard){
				incomingAnnotations.mergeAnnotationList(existingAnnotations.extractStandardAnnotations());
			}

			// save the new annotations to store for the next get
			final InputStream incomingStream = serializer.serializeAnnotations(incomingAnnotations);
			final boolean isRedacted = incomingAnnotations.isRedacted();
			repository.setAnnotations(documentId, incomingStream,  contextData, isRedacted, pageCount);
			repository.fireEvent(new AuditEvent(-2L,  AuditEvent.Type.ANNOTATION_MODIFIED, 
					SessionContext.getUser(), documentId, null));
		}
		catch (final RenderingException e) {

			// annotation validation failures are reported with their own message
			if (null != e.getCause()) {
				// Validation failures are reported as TCM-00888; other rendering errors keep their
				// own message.
				if((Object) e.getCause() instanceof  AnnotValidateException) {
					throw new ImagingException( SessionContext.getUserLocale(), e, "TCM-00888", new String[0]);
				}
			}
			throw new ImagingException(SessionContext.getUserLocale(), e);
		}
	}
	
	/**
	 * Checks each annotation for an empty unique id; if empty, it generates one and sets
	 * the created and modified fields to server time and user. Existing annotations that
	 * were changed get new modified fields.
	 * @param documentId
	 * @param incomingAnnots
	 * @param existingAnnots
	 * @throws RenderingException
	 */
	private void updateNewAnnots(String documentId, AnnotationSet incomingAnnots,
			AnnotationSet existingAnnots) throws RenderingException {
		
		final String username = SessionContext.getUser().getName();
		// The timestamp is the server's local Date.toString(), not UTC formatting, despite the
		// variable name. The same value is used for every annotation in this call.
		final String utc = Calendar.getInstance(Locale.getDefault()).getTime().toString();
		String createdId = null;
	
		// check unique ids in current annot list, if empty, its new, 
		// fill in all new values
			for (final ImagingBaseAnnot annot : incomingAnnots.getAnnotationList()) {
			   if (StringHelper.isNullOrEmpty(annot.getUniqueId(),true)){
				   // new annotation, must generate a unique id
				   final AnnotationId idGen = 
						   new AnnotationId("IPM", documentId,
								            annot.getAnnnotType().toString());
					// The random id is regenerated until it no longer collides with another id in
					// the incoming set. Collisions with stored ids are not checked here.
					do {
						idGen.randomizeUniqueId();
						createdId = idGen.toString();
						// while there is a matching IDs, generate new random ID and try again!
					} while (incomingAnnots.getAnnotation(createdId) != null);
					annot.setUniqueId(createdId);
					annot.setCreatedBy(username);
					annot.setCreateDate(utc);
					annot.setModifiedBy(username);
					annot.setModifiedDate(utc);
				} else {
					// check if this annot is edited
					final ImagingBaseAnnot currentAnnot =
							 existingAnnots.getAnnotation(annot.getUniqueId());
					if (currentAnnot != null)
					{
						// this annot exists so check for comparison and updates
						if (!annot.equals(currentAnnot)){
							// annotation was changed so set the new modified by and when 
							annot.setModifiedBy(username);
							annot.setModifiedDate(utc);
						}
					}
				}
			}
	}

	
}
