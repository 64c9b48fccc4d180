// Stand-in for the document-to-TIFF transform engine's base class (the renderer itself is not available).
package oracle.imaging.rendering;

import oracle.imaging.RenderingException;

public abstract class TransformEngineBase {

    public abstract void startTransformer(Object configuration, String fontPath) throws RenderingException;

    public abstract void setSourceDocument(String documentPath) throws RenderingException;

    public abstract void setOutputFormat(OutputFormatSpec formatSpec) throws RenderingException;

    /** Forgets the selected pages; setSourceDocument keeps them. */
    public abstract void clearPageSelection() throws RenderingException;

    /** Adds (or removes) a page, counted from 1, to the pages to export. */
    public abstract void selectPage(int page, boolean select) throws RenderingException;

    public abstract int getPageCount() throws RenderingException;

    /** Writes the selected pages (all when none are selected) of the source as one TIFF file. */
    public abstract void exportPages(String destPath) throws RenderingException;

    /** Writes one page, counted from 1, scaled to the width in pixels, in the output format. */
    public abstract void exportPage(String destPath, int page, int width) throws RenderingException;

    public abstract void cleanup() throws RenderingException;
}
