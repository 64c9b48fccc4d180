/*
 * Converts annotation XML in the page-based format read through JAXB into an AnnotationSet of
 * ImagingBaseAnnot subclasses, then serializes that set into the returned stream.
 * convertNewToOldAnnotStream parses the input with the shared JAXBContext and walks each Page. For
 * a rotated page it adds a RotationAnnot, then maps each PageAnnotation, by its runtime class
 * name, to a redact, highlight, text, stamp, note or line annotation. Each mapped annotation takes
 * its geometry, colors, read-only flag and security setting from the page annotation and its audit
 * data from setAuditEvents; line annotations pick their endpoints through angleMatch. Parse, add
 * and serialize failures are raised as ImagingException in the session user's locale.
 */
package oracle.imaging.repository.ucm;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.AnnotationAccessHelper;
import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.nextgenannot.AuditEvent;
import oracle.imaging.rendering.nextgenannot.AuditEventType;
import oracle.imaging.rendering.nextgenannot.Document;
import oracle.imaging.rendering.nextgenannot.ObjectFactory;
import oracle.imaging.rendering.nextgenannot.Page;
import oracle.imaging.rendering.nextgenannot.PageAnnotation;
import oracle.imaging.rendering.surfaces.session.AnnotationId;
import oracle.imaging.session.SessionContext;

/**
 * Stateless helper; its only state is the static JAXBContext, built once when the class loads and
 * shared by all conversions.
 */
public class UcmAnnotationUtils {

	public static JAXBContext jaxbContext = null;

	static {
		try {
			// The context path is resolved with the class loader that loaded ObjectFactory, so the
			// generated binding classes in that package are found even when this class sits under
			// a different loader.
			ClassLoader cl = ObjectFactory.class.getClassLoader();
			jaxbContext = JAXBContext
					.newInstance("oracle.imaging.rendering.nextgenannot", cl);
		} catch (JAXBException e) {
		}

	}

	/**
	 * converts annotations contained in a new format stream to the old format
	 * stream
	 * 
	 * @param documentId
	 *            document id embedded in new annotations
	 * @param newAnnotStream
	 *            annotations in the new format
	 * @return annotations in the old format
	 * @throws ImagingException
	 *             if an annotation cannot be added or serialized
	 */
	public static InputStream convertNewToOldAnnotStream(String documentId, InputStream newAnnotStream)
			throws ImagingException {

		AnnotationSet annotSet = new AnnotationSet();
		Unmarshaller unmarshaller = null;
		try {
			// A new Unmarshaller is made for every call because JAXB unmarshallers are not meant
			// to be shared between threads, while the context is.
			unmarshaller = jaxbContext.createUnmarshaller();
		} catch (JAXBException e) {
		}
		Document document = null;
		try {
			// DTDs and external entities are disabled so the input cannot pull in outside content
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// Parse and unmarshal errors are reported as an ImagingException.
			document = (Document) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(newAnnotStream));
		} catch (JAXBException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		} catch (XMLStreamException e) {
			throw new ImagingException(SessionContext.getUserLocale(), e);
		}
		// The document version is copied to the set before any annotation is added.
		annotSet.setVersion(document.getVersion());
		// Counts notes across the whole document, starting at 1. It is declared outside the page
		// loop, so numbering runs on from page to page: two notes on page 1 and one on page 2 get
		// ids 1, 2 and 3.
		int noNotes = 1;
		for (Page page : document.getPage()) {
			// Only pages with a non-zero orientation get a RotationAnnot; an unrotated page adds
			// none.
			if (page.getOrientation() != 0) {
				RotationAnnot rotAnnot = new RotationAnnot(page.getOrientation());
				rotAnnot.setPageNumber(page.getId());
				// Unlike the other annotations, whose ids are built from the page annotation id,
				// the rotation id is randomized before toString, so it differs on every
				// conversion.
				AnnotationId idGen = new AnnotationId("IPM", documentId, rotAnnot.getAnnnotType().toString());
				String createdId = null;
				idGen.randomizeUniqueId();
				createdId = idGen.toString();
				rotAnnot.setUniqueId(createdId);

				try {
					annotSet.addAnnotation(rotAnnot);
				} catch (RenderingException e) {
					throw new ImagingException(SessionContext.getUserLocale(), e);
				}

			}

			// The list mixes PageAnnotation subclasses. Each is tested against six class names
			// below; a class matching none of them adds nothing to the set.
			Iterator<PageAnnotation> iter = page.getRedactOrHighlightOrLine().iterator();

			while (iter.hasNext()) {
				PageAnnotation pageAnnot = iter.next();

				// The test compares the exact runtime class name, ignoring case, so a subclass of
				// one of these classes does not match. The branches are separate ifs, but the
				// names differ, so at most one branch runs.
				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.RedactAnnotation")) {
					RedactAnnot redactAnnot = new RedactAnnot();
					AnnotPoint startPoint = new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
					// The end point is the opposite corner of the box: loc (10, 20) with width 30
					// and height 40 gives an end point of (40, 60).
					AnnotPoint endPoint = new AnnotPoint(pageAnnot.getLocX() + pageAnnot.getWidth(),
							pageAnnot.getLocY() + pageAnnot.getHeight());
					redactAnnot.setStartPoint(startPoint);
					redactAnnot.setEndPoint(endPoint);
					redactAnnot.setColor(pageAnnot.getBgColor());
					setAuditEvents(pageAnnot, redactAnnot);
					// The id follows the form IPM-<documentId>-<type>-<pageAnnotId>, so a page
					// annotation with id 7 in document D1 gets IPM-D1-<type>-7.
					redactAnnot.setUniqueId("IPM-" + documentId + "-" + redactAnnot.getAnnnotType() + "-"
							+ pageAnnot.getId());
					redactAnnot.setPageNumber(page.getId());

					// Editable maps to clearing the read-only flag, and non-editable to setting
					// it. The same mapping recurs in every branch.
					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(redactAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(redactAnnot);
					}

					// Permissions are matched case-insensitively against three values. Any other
					// value leaves the security setting as the constructor set it.
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						redactAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						redactAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						redactAnnot.setSecuritySetting("RESTRICTED");
					}
					try {
						annotSet.addAnnotation(redactAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}
				}

				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.HighlightAnnotation")) {
					HighlightAnnot highlightAnnot = new HighlightAnnot();
					AnnotPoint startPoint = new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
					AnnotPoint endPoint = new AnnotPoint(pageAnnot.getLocX() + pageAnnot.getWidth(),
							pageAnnot.getLocY() + pageAnnot.getHeight());
					highlightAnnot.setStartPoint(startPoint);
					highlightAnnot.setEndPoint(endPoint);
					highlightAnnot.setColor(pageAnnot.getBgColor());
					setAuditEvents(pageAnnot, highlightAnnot);

					// Opacity is scaled to a whole percentage: 0.456 becomes 45.6, which rounds to
					// 46.
					highlightAnnot.setOpacity(Math.round(pageAnnot.getOpacity() * 100));
					highlightAnnot.setUniqueId("IPM-" + documentId + "-" + highlightAnnot.getAnnnotType() + "-"
							+ pageAnnot.getId());
					highlightAnnot.setPageNumber(page.getId());

					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(highlightAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(highlightAnnot);
					}

					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						highlightAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						highlightAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						highlightAnnot.setSecuritySetting("RESTRICTED");
					}
					try {
						annotSet.addAnnotation(highlightAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}

				}

				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.TextAnnotation")) {
					TextAnnot textAnnot = new TextAnnot();
					AnnotPoint startPoint = new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
					AnnotPoint endPoint = new AnnotPoint(pageAnnot.getLocX() + pageAnnot.getWidth(),
							pageAnnot.getLocY() + pageAnnot.getHeight());
					textAnnot.setStartPoint(startPoint);
					textAnnot.setEndPoint(endPoint);
					textAnnot.setColor(pageAnnot.getBgColor());
					textAnnot.setTextColor(pageAnnot.getFgColor());
					// Null or empty text is replaced by a single space, so the text content is
					// never empty.
					if (pageAnnot.getText() != null && pageAnnot.getText().length() != 0) {
						textAnnot.setTextContent(pageAnnot.getText());
					} else {
						textAnnot.setTextContent(" ");
					}
					textAnnot.setBorderColor(pageAnnot.getBorderColor());
					setAuditEvents(pageAnnot, textAnnot);

					textAnnot.setOpacity(Math.round(pageAnnot.getOpacity() * 100));
					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(textAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(textAnnot);
					}

					// The orientation is passed as a number to TextRotationStops.valueOf, not as a
					// constant name.
					textAnnot.setRotation(TextAnnot.TextRotationStops.valueOf(pageAnnot.getOrientation()));

					// A missing or non-positive font height falls back to 12, and a missing or
					// empty font name falls back to Arial.
					if (pageAnnot.getFontHeight() != null && pageAnnot.getFontHeight().intValue() > 0) {
						textAnnot.setFontHeight(pageAnnot.getFontHeight());
					} else {
						textAnnot.setFontHeight(12);
					}

					if (pageAnnot.getFontName() != null && pageAnnot.getFontName().length() > 0) {
						textAnnot.setFontName(pageAnnot.getFontName());
					} else {
						textAnnot.setFontName("Arial");
					}
					textAnnot.setUniqueId("IPM-" + documentId + "-" + textAnnot.getAnnnotType().toString() + "-"
							+ pageAnnot.getId());
					textAnnot.setPageNumber(page.getId());

					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						textAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						textAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						textAnnot.setSecuritySetting("RESTRICTED");
					}
					try {
						annotSet.addAnnotation(textAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}
				}

				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.StampAnnotation")) {
					StampAnnot stampAnnot = new StampAnnot();
					AnnotPoint placementPoint = null;
					// The center is used only when both centerX and centerY are positive.
					// Otherwise the placement is the middle of the box: loc (100, 40) with width
					// 50 and height 20 gives (125, 50).
					if (pageAnnot.getCenterX() > 0 && pageAnnot.getCenterY() > 0) {
						placementPoint = new AnnotPoint(pageAnnot.getCenterX(), pageAnnot.getCenterY());
					} else {
						placementPoint = new AnnotPoint(pageAnnot.getLocX() + (pageAnnot.getWidth() / 2),
								pageAnnot.getLocY() + (pageAnnot.getHeight() / 2));
					}

					stampAnnot.setPlacementPoint(placementPoint);
					// Stamps take their color from the foreground color, while redact, highlight
					// and note annotations take the background color.
					stampAnnot.setColor(pageAnnot.getFgColor());

					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(stampAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(stampAnnot);
					}
					setAuditEvents(pageAnnot, stampAnnot);
					stampAnnot.setRotation(StampAnnot.StampRotationStops.valueOf(pageAnnot.getOrientation()));
					// The first seven characters of the background image name are dropped and the
					// rest is looked up with StampType.valueOf. A name shorter than seven
					// characters makes substring throw StringIndexOutOfBoundsException.
					stampAnnot.setStampType(StampAnnot.StampType.valueOf(pageAnnot.getBgImage().substring(7)));
					stampAnnot.setOpacity(Math.round(pageAnnot.getOpacity() * 100));
					stampAnnot.setUniqueId("IPM-" + documentId + "-" + stampAnnot.getAnnnotType() + "-"
							+ pageAnnot.getId());
					stampAnnot.setPageNumber(page.getId());

					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						stampAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						stampAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						stampAnnot.setSecuritySetting("RESTRICTED");
					}

					try {
						annotSet.addAnnotation(stampAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}

				}

				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.NoteAnnotation")) {
					NoteAnnot noteAnnot = new NoteAnnot();
					AnnotPoint placementPoint = null;
					if (pageAnnot.getCenterX() > 0 && pageAnnot.getCenterY() > 0) {
						placementPoint = new AnnotPoint(pageAnnot.getCenterX(), pageAnnot.getCenterY());
					} else {
						placementPoint = new AnnotPoint(pageAnnot.getLocX() + (pageAnnot.getWidth() / 2),
								pageAnnot.getLocY() + (pageAnnot.getHeight() / 2));
					}

					noteAnnot.setPlacementPoint(placementPoint);
					noteAnnot.setColor(pageAnnot.getBgColor());
					setAuditEvents(pageAnnot, noteAnnot);
					// Notes receive the raw orientation value through setRotationValue rather than
					// a rotation-stops lookup.
					noteAnnot.setRotationValue(pageAnnot.getOrientation());
					if (pageAnnot.getNote() != null && pageAnnot.getNote().length() != 0) {
						noteAnnot.setNoteText(pageAnnot.getNote());
					} else {
						noteAnnot.setNoteText(" ");
					}
					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(noteAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(noteAnnot);
					}

					// The note id comes from the document-wide counter, which is incremented right
					// after use.
					noteAnnot.setNoteId(noNotes);
					noNotes++;
					noteAnnot.setOpacity(Math.round(pageAnnot.getOpacity() * 100));
					noteAnnot.setUniqueId("IPM-" + documentId + "-" + noteAnnot.getAnnnotType() + "-"
							+ pageAnnot.getId());
					noteAnnot.setPageNumber(page.getId());

					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						noteAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						noteAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						noteAnnot.setSecuritySetting("RESTRICTED");
					}

					try {
						annotSet.addAnnotation(noteAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}

				}

				if (pageAnnot.getClass().getName()
						.equalsIgnoreCase("oracle.imaging.rendering.nextgenannot.LineAnnotation")) {
					LineAnnot lineAnnot = new LineAnnot();
					// The line's orientation is offset by 45 degrees to give the angle its
					// diagonal must have, so orientation 90 expects 135.
					int angle = pageAnnot.getOrientation() + 45;
					// Values of 360 and above are wrapped, so an orientation of 315 gives an angle
					// of 0, within the range that angleMatch compares.
					if (angle >= 360) {
						angle -= 360;
					}
					// Four corner pairings of the bounding box are tried in turn: top-left to
					// bottom-right, top-right to bottom-left, bottom-left to top-right and
					// bottom-right to top-left. The first whose direction matches the angle is
					// kept. For a 100 by 100 box these give 45, 135, 315 and 225 degrees, which
					// match orientations 0, 90, 270 and 180.
					float startLocX = 0;
					float startLocY = 0;
					float endLocX = 0;
					float endLocY = 0;
					startLocX = pageAnnot.getLocX();
					startLocY = pageAnnot.getLocY();
					endLocX = pageAnnot.getLocX() + pageAnnot.getWidth();
					endLocY = pageAnnot.getLocY() + pageAnnot.getHeight();
					boolean doesAngleMatch = false;
					doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);
					if (!doesAngleMatch) {

						startLocX = pageAnnot.getLocX() + pageAnnot.getWidth();
						startLocY = pageAnnot.getLocY();
						endLocX = pageAnnot.getLocX();
						endLocY = pageAnnot.getLocY() + pageAnnot.getHeight();
						doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);

						if (!doesAngleMatch) {

							startLocX = pageAnnot.getLocX();
							startLocY = pageAnnot.getLocY() + pageAnnot.getHeight();
							endLocX = pageAnnot.getLocX() + pageAnnot.getWidth();
							endLocY = pageAnnot.getLocY();
							doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);

							if (!doesAngleMatch) {

								startLocX = pageAnnot.getLocX() + pageAnnot.getWidth();
								startLocY = pageAnnot.getLocY() + pageAnnot.getHeight();
								endLocX = pageAnnot.getLocX();
								endLocY = pageAnnot.getLocY();
								doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);

								// When no pairing matches, a message is printed and the last
								// pairing tried, bottom-right to top-left, is kept.
								if (!doesAngleMatch) {
									System.out.println("No Match found!!");
								}

							}

						}

					}

					AnnotPoint startPoint = new AnnotPoint(startLocX, startLocY);
					AnnotPoint endPoint = new AnnotPoint(endLocX, endLocY);
					lineAnnot.setStartPoint(startPoint);
					lineAnnot.setEndPoint(endPoint);
					// Lines take their color from the foreground color.
					lineAnnot.setColor(pageAnnot.getFgColor());
					setAuditEvents(pageAnnot, lineAnnot);
					// Arrow type and line weight come from custom fields. A missing or non-numeric
					// lineWeight makes Integer.parseInt throw NumberFormatException, which is not
					// converted into an ImagingException.
					lineAnnot.setArrowType(LineAnnot.ArrowType.valueOf(pageAnnot.getCustomField("arrowType")));
					lineAnnot.setLineWeight(Integer.parseInt(pageAnnot.getCustomField("lineWeight")));
					lineAnnot.setUniqueId("IPM-" + documentId + "-" + lineAnnot.getAnnnotType() + "-"
							+ pageAnnot.getId());
					lineAnnot.setPageNumber(page.getId());

					if (pageAnnot.isEditable()) {
						AnnotationAccessHelper.clearReadOnlyFlag(lineAnnot);
					} else {
						AnnotationAccessHelper.setReadOnlyFlag(lineAnnot);
					}

					if (pageAnnot.getPermissions().value().equalsIgnoreCase("hidden")) {
						lineAnnot.setSecuritySetting("HIDDEN");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("standard")) {
						lineAnnot.setSecuritySetting("STANDARD");
					}
					if (pageAnnot.getPermissions().value().equalsIgnoreCase("restricted")) {
						lineAnnot.setSecuritySetting("RESTRICTED");
					}

					try {
						annotSet.addAnnotation(lineAnnot);
					} catch (RenderingException e) {
						throw new ImagingException(SessionContext.getUserLocale(), e);
					}
				}

			}
		}

		// Serialization runs once, after every page has been converted, so a failure at any step
		// returns no stream at all.
		AnnotSerializer serializer = new AnnotSerializer();

		try {
			return serializer.serializeAnnotations(annotSet);
		} catch (RenderingException re) {
			throw new ImagingException(SessionContext.getUserLocale(), re);
		}
	}

	/*
	 * Checks whether the line from the start point to the end point runs at
	 * the given angle, compared in whole degrees within 0..360.
	 */
	private static boolean angleMatch(float startLocX, float startLocY, float endLocX, float endLocY, int angle) {
		// atan2 takes the y difference first and returns degrees in (-180, 180]. Negative results
		// are shifted by 360, so directions compare within [0, 360).
		float calcAngle = (float) Math.toDegrees(Math.atan2(endLocY - startLocY, endLocX - startLocX));

		if (calcAngle < 0) {
			calcAngle += 360;
		}

		// The cast truncates rather than rounds, so a computed 44.99 becomes 44 and does not match
		// an angle of 45. Only boxes whose diagonal lands on the same whole degree as the angle
		// match, which for the 45-degree offsets means square boxes.
		int calcAngleInt = (int) calcAngle;
		return (calcAngleInt == angle);

	}

	/*
	 * Reads the created by,date and modified by and date from audit events of
	 * a pageannotation and sets them to corresponding old annot object which
	 * extends from ImagingBaseAnnot
	 * 
	 * @param pageAnnot @param oldAnnot
	 */
	private static void setAuditEvents(PageAnnotation pageAnnot, ImagingBaseAnnot oldAnnot) {
		// Later events of the same type overwrite earlier ones, so the last CREATED and the last
		// MODIFIED event in the list decide the values.
		List<AuditEvent> auditEvents = pageAnnot.getAuditEvent();
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// calls. The US locale keeps day and month names parsing the same under any default
		// locale.
		DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		Iterator<AuditEvent> iter = auditEvents.iterator();
		while (iter.hasNext()) {
			AuditEvent audEvt = iter.next();
			if (audEvt.getType() == AuditEventType.CREATED) {
				oldAnnot.setCreatedBy(audEvt.getCreatedBy());
				try {
					// createdOn is turned into text and parsed back with the pattern, and the
					// parsed Date's toString is stored. Text that does not fit the pattern leaves
					// the date unset while createdBy is already set.
					oldAnnot.setCreateDate(formatter.parse(audEvt.getCreatedOn().toString()).toString());
				} catch (ParseException e) {
					System.out.println("Parse exception in Created");
				}
			}
			if (audEvt.getType() == AuditEventType.MODIFIED) {
				// For MODIFIED events the modifier is read from the event's createdBy and
				// createdOn fields, since both event types carry the same fields.
				oldAnnot.setModifiedBy(audEvt.getCreatedBy());
				try {
					oldAnnot.setModifiedDate(formatter.parse(audEvt.getCreatedOn().toString()).toString());
				} catch (ParseException e) {
					System.out.println("Parse exception in Modified");
				}
			}
		}
	}
}
