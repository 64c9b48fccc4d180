// Stand-in for the document-to-TIFF transform engine: passes image files through javax.imageio and refuses other formats.
package oracle.imaging.rendering;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import oracle.imaging.RenderingException;
import oracle.ord.im.client.service.ImageIOPages;

public class OPTransformEngine extends TransformEngineBase {

    private String sourcePath;
    private OutputFormatSpec formatSpec;
    private final TreeSet<Integer> selectedPages = new TreeSet<Integer>();

    public OPTransformEngine(Object options) {
    }

    /**
     * Nothing is started here, and the configuration and font path are ignored. Exports read the
     * source through javax.imageio alone, so no fonts are used, unlike the engine this imitates,
     * which needs them to render text documents.
     */
    public void startTransformer(Object configuration, String fontPath) {
    }

    public void setSourceDocument(String documentPath) throws RenderingException {
        if (null == documentPath || !new File(documentPath).isFile()) {
            throw new RenderingException("Source document not found: " + documentPath);
        }
        sourcePath = documentPath;
    }

    public void setOutputFormat(OutputFormatSpec formatSpec) {
        this.formatSpec = formatSpec;
    }

    public void clearPageSelection() {
        selectedPages.clear();
    }

    public void selectPage(int page, boolean select) {
        if (select) {
            selectedPages.add(page);
        } else {
            selectedPages.remove(page);
        }
    }

    public int getPageCount() throws RenderingException {
        return load(1).pageCount;
    }

    public void exportPages(String destPath) throws RenderingException {
        ImageIOPages header = load(1);
        int maxPages = (null == formatSpec || null == formatSpec.getMaxPages()) ? 0 : formatSpec.getMaxPages();
        List<Integer> numbers = new ArrayList<Integer>(selectedPages.isEmpty() ? pageNumbers(header.pageCount) : selectedPages);
        if (maxPages > 0 && numbers.size() > maxPages) {
            numbers = numbers.subList(0, maxPages);
        }
        try {
            if ("tiff".equals(header.format) && numbers.equals(pageNumbers(header.pageCount))) {
                // the whole TIFF is passed on unchanged
                Files.copy(new File(sourcePath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            ImageIOPages document = load(0);
            List<ImageIOPages.Page> pages = new ArrayList<ImageIOPages.Page>();
            for (int page : numbers) {
                pages.add(page(document, page));
            }
            write(destPath, "tiff", pages);
        } catch (IOException e) {
            throw new RenderingException("Cannot write " + destPath + ": " + e.getMessage(), e);
        }
    }

    public void exportPage(String destPath, int page, int width) throws RenderingException {
        ImageIOPages.Page source = page(load(page), page);
        ImageIOPages.Page result = source;
        int w = source.image.getWidth();
        if (width > 0 && width != w) {
            int h = Math.max(1, Math.round((float)source.image.getHeight() * width / w));
            result = new ImageIOPages.Page(ImageIOPages.convert(source.image, width, h), source.dpi * width / w,
                                           source.compression);
        }
        String format = (null == formatSpec) ? "tiff" : formatSpec.getFormat().name().toLowerCase();
        try {
            write(destPath, format, Collections.singletonList(result));
        } catch (IOException e) {
            throw new RenderingException("Cannot write " + destPath + ": " + e.getMessage(), e);
        }
    }

    public void cleanup() {
        sourcePath = null;
        formatSpec = null;
        selectedPages.clear();
    }

    private ImageIOPages load(int maxPages) throws RenderingException {
        if (null == sourcePath) {
            throw new RenderingException("No source document set");
        }
        try {
            return ImageIOPages.read(Files.readAllBytes(new File(sourcePath).toPath()), maxPages);
        } catch (IOException e) {
            throw new RenderingException("This transform engine renders image files only; cannot transform "
                                         + new File(sourcePath).getName() + ": " + e.getMessage(), e);
        }
    }

    private static ImageIOPages.Page page(ImageIOPages document, int page) throws RenderingException {
        if (page < 1 || page > document.pages.size()) {
            throw new RenderingException("Page " + page + " is out of range (1.." + document.pageCount + ")");
        }
        return document.pages.get(page - 1);
    }

    private static List<Integer> pageNumbers(int count) {
        List<Integer> pages = new ArrayList<Integer>();
        for (int i = 1; i <= count; i++) {
            pages.add(i);
        }
        return pages;
    }

    private void write(String destPath, String format, List<ImageIOPages.Page> pages) throws IOException {
        String compression = (null == formatSpec || null == formatSpec.getCompressionType()) ? null
                             : formatSpec.getCompressionType().name();
        Float quality = (null == formatSpec || null == formatSpec.getJpegQuality()) ? null
                        : Float.valueOf(formatSpec.getJpegQuality() / 100f);
        try (OutputStream out = new FileOutputStream(destPath)) {
            ImageIOPages.write(out, format, compression, quality, pages);
        }
    }
}
