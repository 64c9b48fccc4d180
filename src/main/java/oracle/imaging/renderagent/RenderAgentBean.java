/*
 * Renders documents into TIFF files. Each request is passed to the inherited burn machinery, which
 * calls back into the export and page-count methods here with a transform engine. The engine is
 * prepared once per bean instance after construction. The single-page path narrows the engine's
 * page selection to that page before translating. Every export writes to a new temporary file
 * whose absolute path is returned; when the export fails, that file is deleted.
 */
package oracle.imaging.renderagent;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.render.BurnManager;
import oracle.imaging.render.RenderAgentLocal;
import oracle.imaging.render.RenderAgentRemote;
import oracle.imaging.rendering.TransformEngineBase;
import oracle.imaging.session.SessionContext;

/**
 * The RenderAgent session bean: converts documents to TIFF files through the transform engine.
 * Results are temporary files that the caller owns.
 */
@Stateless(name = "RenderAgent", mappedName = "bean-RenderAgent")
public class RenderAgentBean extends BurnManager implements RenderAgentLocal, RenderAgentRemote {

    /** Page count of the last document counted. */
    private int totalPages;

    /**
     * The container needs a public no-argument constructor to create bean instances.
     */
    public RenderAgentBean() {
    }

    /**
     * Starts the transform engine; called once after construction.
     */
    @PostConstruct
    public void init() throws ImagingException {
        prepareBurner();
    }

    /**
     * Returns 0 until readTotalPages has run on this instance.
     */
    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalPages(String documentPath) throws ImagingException {
        return getNumPages(documentPath);
    }

    public String performTranslation(String documentPath, int pageNum) throws ImagingException {
        try {
            // The selection is cleared first so that only the requested page stays selected, and
            // earlier selections do not carry over.
            transformEngine.clearPageSelection();
            transformEngine.selectPage(pageNum, true);
        } catch (RenderingException e) {
            // An engine failure while selecting is reported as an ImagingException in the caller's
            // locale.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07036", new String[] {});
        }
        return doTranslation(documentPath);
    }

    public String performTranslation(String documentPath, int[] pages, boolean withColor)
        throws ImagingException, RenderingException {
        return doTiffTranslation(documentPath, pages, withColor);
    }

    protected String performPageTranslation(TransformEngineBase engine) throws RenderingException {
        return export(engine);
    }

    /**
     * Caches the engine's page count in totalPages so the no-argument getTotalPages can return it
     * later.
     */
    protected int readTotalPages(TransformEngineBase engine) throws RenderingException {
        totalPages = engine.getPageCount();
        return totalPages;
    }

    protected String performSubsetTranslation(TransformEngineBase engine, boolean selectionMade)
        throws RenderingException {
        // The selectionMade flag is not used; the engine's current selection decides which pages
        // are exported.
        return export(engine);
    }

    /** Exports the engine's selected pages (all when none are selected) to a new TIFF file. */
    private String export(TransformEngineBase engine) throws RenderingException {
        File result;
        try {
            result = TempFileManager.createTempFile("IpmXform", ".tif");
        } catch (IOException e) {
            throw new RenderingException("Cannot create a file for the transformation result", e);
        }
        try {
            engine.exportPages(result.getAbsolutePath());
        } catch (RenderingException e) {
            // Deletes the partly written file so that a failed export leaves no orphan temporary
            // file; the original exception is then rethrown.
            result.delete();
            throw e;
        }
        return result.getAbsolutePath();
    }
}
