package oracle.imaging.rendering.annotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import oracle.external.annots.AnnotValidateException;
import oracle.external.annots.AnnotationAccessHelper;
import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.RenderingException;

/**
 * The annotations of one document. Each annotation (except page rotations) has one of three
 * security settings: STANDARD, RESTRICTED or HIDDEN. Page numbers count from 1.
 */
@XmlRootElement(name = "annotations")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationSet {

    /**
     * Settings are matched case-sensitively with equals against getSecuritySetting().
     */
    private static final String STANDARD = "STANDARD";
    private static final String RESTRICTED = "RESTRICTED";
    private static final String HIDDEN = "HIDDEN";

    /**
     * Copied unchanged into each set made by getAnnotationsForPage.
     */
    @XmlAttribute
    private String version;

    @XmlElements( {
        @XmlElement(name = "redact", type = RedactAnnot.class),
        @XmlElement(name = "highlight", type = HighlightAnnot.class),
        @XmlElement(name = "line", type = LineAnnot.class),
        @XmlElement(name = "text", type = TextAnnot.class),
        @XmlElement(name = "note", type = NoteAnnot.class),
        @XmlElement(name = "stamp", type = StampAnnot.class),
        @XmlElement(name = "rotation", type = RotationAnnot.class) })
    private List<ImagingBaseAnnot> annotations = new ArrayList<ImagingBaseAnnot>();

    /** Pages deleted so far, numbered as before the first delete. */
    @XmlTransient
    private Set<Integer> deletedPages = new HashSet<Integer>();

    /**
     * JAXB needs this no-argument constructor to build a set while reading XML.
     */
    public AnnotationSet() {
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCount() {
        return annotations.size();
    }

    /**
     * This is the live list, not a copy. Changes made through it bypass the null and duplicate
     * checks of addAnnotation.
     */
    public List<ImagingBaseAnnot> getAnnotationList() {
        return annotations;
    }

    /**
     * @return the annotation with this unique id, or null
     */
    public ImagingBaseAnnot getAnnotation(String uniqueId) {
        // The first match wins. A null id never matches, so an annotation without an id cannot be
        // found here.
        for (ImagingBaseAnnot annot : annotations) {
            if (null != uniqueId && uniqueId.equals(annot.getUniqueId())) {
                return annot;
            }
        }
        return null;
    }

    /**
     * @throws RenderingException for a null annotation or one whose unique id is already in the set
     */
    public void addAnnotation(ImagingBaseAnnot annot) throws RenderingException {
        if (null == annot) {
            throw new RenderingException("A null annotation cannot be added");
        }
        // An annotation without an id is never rejected as a duplicate.
        if (null != annot.getUniqueId() && null != getAnnotation(annot.getUniqueId())) {
            throw new RenderingException("Duplicate annotation id " + annot.getUniqueId());
        }
        annotations.add(annot);
    }

    /**
     * No null or duplicate-id check is made here; validate() reports duplicate ids later.
     */
    public void mergeAnnotationList(List<ImagingBaseAnnot> annots) {
        annotations.addAll(annots);
    }

    /**
     * Checks every annotation and that no unique id is used twice.
     *
     * @throws RenderingException whose cause is the AnnotValidateException found
     */
    public void validate() throws RenderingException {
        // Blank and missing ids are not tracked, so any number of annotations may lack an id.
        Set<String> ids = new HashSet<String>();
        try {
            for (ImagingBaseAnnot annot : annotations) {
                // Each annotation is checked before its id, so the error reported is the first one
                // in list order.
                annot.validate();
                String id = annot.getUniqueId();
                if (null != id && !id.trim().isEmpty() && !ids.add(id)) {
                    throw new AnnotValidateException("Duplicate annotation id " + id);
                }
            }
        } catch (AnnotValidateException e) {
            throw new RenderingException(e.getMessage(), e);
        }
    }

    public void deleteReadOnlyAnnotations() {
        annotations.removeIf(ImagingBaseAnnot::isReadOnly);
    }

    public boolean containsHidden() {
        return contains(HIDDEN);
    }

    public boolean containsRestricted() {
        return contains(RESTRICTED);
    }

    public boolean containsStandard() {
        return contains(STANDARD);
    }

    public List<ImagingBaseAnnot> extractHiddenAnnotations() {
        return extract(HIDDEN);
    }

    public List<ImagingBaseAnnot> extractRestrictedAnnotations() {
        return extract(RESTRICTED);
    }

    public List<ImagingBaseAnnot> extractStandardAnnotations() {
        return extract(STANDARD);
    }

    public List<ImagingBaseAnnot> extractRotationAnnotations() {
        return extract(null);
    }

    /**
     * Marks read-only the annotations of each security setting the user may not change.
     */
    public void setUserSecurity(boolean standard, boolean restricted, boolean hidden) {
        for (ImagingBaseAnnot annot : annotations) {
            String security = securityOf(annot);
            // Rotations and unknown settings match no branch and are never marked.
            if ((STANDARD.equals(security) && !standard) || (RESTRICTED.equals(security) && !restricted)
                || (HIDDEN.equals(security) && !hidden)) {
                // The flag is only ever set here, so a later call with wider rights does not undo
                // an earlier mark.
                AnnotationAccessHelper.setReadOnlyFlag(annot);
            }
        }
    }

    /**
     * @return true when the set holds a redaction
     */
    public boolean isRedacted() {
        for (ImagingBaseAnnot annot : annotations) {
            if (annot instanceof RedactAnnot) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a new set holding this set's annotations on the page
     */
    public AnnotationSet getAnnotationsForPage(int page) throws RenderingException {
        checkPage(page);
        AnnotationSet pageSet = new AnnotationSet();
        // The new set shares the annotation objects, so a change to one also shows in this set.
        pageSet.version = version;
        for (ImagingBaseAnnot annot : annotations) {
            if (annot.getPageNumber() == page) {
                pageSet.annotations.add(annot);
            }
        }
        return pageSet;
    }

    /**
     * Follows a page moved from one position to another; the pages in between move up or down by
     * one, as the document's pages do.
     */
    public void moveAnnotationsForPage(int fromPage, int toPage) throws RenderingException {
        checkPage(fromPage);
        checkPage(toPage);
        // Each annotation takes at most one branch, so list order does not matter, and fromPage
        // equal to toPage changes nothing.
        for (ImagingBaseAnnot annot : annotations) {
            int page = annot.getPageNumber();
            // Example: moving page 2 to 5 puts annotations of 2 on 5 and shifts those of 3–5 to
            // 2–4. Moving 5 to 2 shifts those of 2–4 to 3–5.
            if (page == fromPage) {
                annot.setPageNumber(toPage);
            } else if (fromPage < toPage && page > fromPage && page <= toPage) {
                annot.setPageNumber(page - 1);
            } else if (fromPage > toPage && page >= toPage && page < fromPage) {
                annot.setPageNumber(page + 1);
            }
        }
    }

    /**
     * Removes the annotations of a deleted page; the annotations of later pages move up one page.
     * The pages of successive deletes on one set are numbered as before the first of them, as a
     * document's pages are in one delete of several pages.
     */
    public void deleteAnnotationsForPage(int page) throws RenderingException {
        checkPage(page);
        // deletedPages is not written to XML, so a set read back starts with no deletes. Deleting
        // the same original page again does nothing.
        if (deletedPages.contains(page)) {
            return;
        }
        // Example: with page 2 already deleted, deleting original page 5 removes the annotations
        // now on page 4.
        int current = page;
        for (int deleted : deletedPages) {
            if (deleted < page) {
                current--;
            }
        }
        deletedPages.add(page);
        for (Iterator<ImagingBaseAnnot> it = annotations.iterator(); it.hasNext();) {
            ImagingBaseAnnot annot = it.next();
            if (annot.getPageNumber() == current) {
                it.remove();
            } else if (annot.getPageNumber() > current) {
                annot.setPageNumber(annot.getPageNumber() - 1);
            }
        }
    }

    /**
     * Follows pages inserted before a page: the annotations of that page and the later ones move
     * down by the number of pages inserted.
     *
     * @param pageCount   page count before the insert
     * @param insertPage  position of the first inserted page
     * @param insertCount number of pages inserted
     */
    public void shiftAnnotationsForInsert(int pageCount, int insertPage, int insertCount) throws RenderingException {
        // A count of 0 passes the check and changes no page number.
        checkPage(insertPage);
        if (insertCount < 0) {
            throw new RenderingException("Invalid count of inserted pages: " + insertCount);
        }
        // Inserting after the last page, e.g. at 11 in a 10-page document, moves no annotation.
        if (insertPage > pageCount) {
            return;
        }
        for (ImagingBaseAnnot annot : annotations) {
            // Example: 3 pages inserted at 4 move annotations of page 4 to 7; those of page 3
            // stay.
            if (annot.getPageNumber() >= insertPage) {
                annot.setPageNumber(annot.getPageNumber() + insertCount);
            }
        }
    }

    /**
     * Only the lower bound is checked; numbers past the document's last page pass.
     */
    private static void checkPage(int page) throws RenderingException {
        if (page < 1) {
            throw new RenderingException("Invalid page number " + page);
        }
    }

    /** The security setting, or null for a page rotation, which has none. */
    private static String securityOf(ImagingBaseAnnot annot) {
        // A rotation has no setting here, whatever its getSecuritySetting returns.
        return (annot instanceof RotationAnnot) ? null : annot.getSecuritySetting();
    }

    private boolean contains(String security) {
        for (ImagingBaseAnnot annot : annotations) {
            if (null != securityOf(annot) && securityOf(annot).equals(security)) {
                return true;
            }
        }
        return false;
    }

    /** Removes and returns the annotations with the security setting (null: the page rotations). */
    private List<ImagingBaseAnnot> extract(String security) {
        // Removing through the iterator keeps the loop valid; removing from the list directly
        // would throw ConcurrentModificationException.
        List<ImagingBaseAnnot> extracted = new ArrayList<ImagingBaseAnnot>();
        for (Iterator<ImagingBaseAnnot> it = annotations.iterator(); it.hasNext();) {
            ImagingBaseAnnot annot = it.next();
            String annotSecurity = securityOf(annot);
            if ((null == security) ? (annot instanceof RotationAnnot) : security.equals(annotSecurity)) {
                extracted.add(annot);
                it.remove();
            }
        }
        return extracted;
    }
}
