package oracle.imaging.render;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.session.SessionContext;

/**
 * Abstract Image for image services.
 * Supported image formats are listed in {@link Format}.
 */
public abstract class AbstractImage {
    /**
     * Image formats derived from the content type.
     */
    public enum Format {

        /**
         * Names must equal the upper-cased MIME subtype, because setImageFormat looks them up with
         * valueOf. For example, "image/png" gives PNG and "image/jpeg" gives JPEG, while
         * "image/jpg" or "image/x-bmp" match nothing and are rejected.
         */
        BMP, GIF, JPEG, PNG, TIFF
    };

    /**
     * container to hold the type of input stream
     */
    protected SeekableStream internalInputStream;

    /**
     * Page count for this image
     */
    protected int pageCount;

    /**
     * The content type of the image
     */
    protected String contentType;

    /**
     * Image format derived from the content type
     */
    protected Format imgFormat;

    /**
     * Releases the resources held by this image.
     */
    public abstract void dispose() throws IOException;

    /**
     *
     * @param location
     * @throws ImagingException
     */
    public abstract void fromFile(String location) throws ImagingException;

    /**
     *
     * @param file
     * @throws ImagingException
     */
    public abstract void fromFile(File file) throws ImagingException;

    /**
     *
     * @param inputStream is the stream to be processed
     */
    public abstract void fromStream(InputStream inputStream) throws ImagingException, IOException;

    /**
     * Need to save content to the specified location
     *
     * @param destination Save to this location on the underlying file system
     * @param outputFormat Is Output content type
     * @param targetPageNumber is the page number of the document
     */
    public abstract void save(String destination, RenderOptions.OutputFormat outputFormat, int targetPageNumber)
            throws FileNotFoundException, ImagingException, IOException;

    /**
     *
     * @param targetPageNumber
     * @param outputStream
     * @param outputFormat
     * @throws FileNotFoundException
     * @throws ImagingException
     * @throws IOException
     */
    public abstract void save(OutputStream outputStream, RenderOptions.OutputFormat outputFormat, int targetPageNumber)
            throws FileNotFoundException, ImagingException, IOException;

    /**
     * Need to save content to a generated file
     *
     * @param targetPageNumber is the page number of the document
     * @param outputFormat Is Output content type
     * @return String is the name of file that gets generated
     */
    public abstract String save(RenderOptions.OutputFormat outputFormat, int targetPageNumber)
            throws FileNotFoundException, ImagingException, IOException;

    /**
     * Need to recombine content from a list of temporary files
     *
     * @param locations
     * @return
     * @throws ImagingException
     * @throws IOException
     */
    public abstract String recombine(String[] locations) throws ImagingException, IOException;

    /**
     * Scale the image to the given size and return the result
     *
     * @param width Desired width for the transformed image
     * @param height Desired height for the transformed image
     *
     * @return RenderedImage is the scaled image
     * @throws ImagingException in case of internal errors
     */
    public abstract RenderedImage scale(int width, int height) throws ImagingException;

    /**
     *
     * @param percent
     * @throws ImagingException
     */
    public abstract void scale(int percent, boolean updateInPlace) throws ImagingException;

    /**
     * Get the current scale of the image
     *
     * @return (int) is the current scale
     * @throws ImagingException in case of internal errors
     */
    public abstract int getCurrentScale() throws ImagingException;

    /**
     * Rotate the image and return the result
     *
     * @param targetStop Rotation required - left, right or 180degrees
     * @param imageIndex Index of the image to rotate
     *
     * @return RenderedImage is the transformed image
     * @throws ImagingException in case of internal errors
     */
    public abstract RenderedImage rotate(RenderOptions.RotationStop targetStop, int imageIndex) throws ImagingException;

    /**
     * Rotate the image
     *
     * @param targetStop Rotation required - left, right or 180degrees
     * @param updateInPlace Instruction to decide if same image is to be updated
     *
     * @throws ImagingException in case of internal errors
     */
    public abstract void rotate(RenderOptions.RotationStop targetStop, boolean updateInPlace) throws ImagingException;

    /**
     * Get the current rotation of the image
     *
     * @return the current rotation stop
     * @throws ImagingException in case of internal errors
     */
    public abstract RenderOptions.RotationStop getCurrentRotation() throws ImagingException;

    /**
     * Return the current mime type of the underlying image
     *
     * @return String 1st part of content type
     */
    public abstract String getImageMimeType() throws ImagingException;

    /**
     * Return the count of sub files for the underlying image
     *
     * @return int is the page count
     */
    public abstract int getPageCount() throws ImagingException;

    /**
     * Return the pixel height of the buffered image
     *
     * @return int is the height in pixels as integer
     */
    public abstract int getPixHeight() throws ImagingException;

    /**
     * Return the pixel width of the buffered image
     *
     * @return int is the width in pixels as integer
     */
    public abstract int getPixWidth() throws ImagingException;

    /**
     * Return the x dpi of the buffered image
     *
     * @return int is the dpi as integer
     */
    public abstract int getXDpi() throws ImagingException;

    /**
     * Return the y dpi of the buffered image
     *
     * @return int is the dpi as integer
     */
    public abstract int getYDpi() throws ImagingException;

    /**
     *
     * @param inputStreams
     * @throws ImagingException
     */
    public abstract InputStream appendPages(InputStream[] inputStreams) throws ImagingException;

    /**
     *
     * @param targetPageNumber
     * @param inputStreams
     * @throws ImagingException
     */
    public abstract InputStream insertPages(int targetPageNumber, InputStream[] inputStreams) throws ImagingException;

    /**
     *
     * @param targetPageNumber
     * @throws ImagingException
     */
    public abstract InputStream deletePage(int targetPageNumber) throws ImagingException;

    /**
     *
     * @param targetPageNumbers
     * @throws ImagingException
     */
    public abstract InputStream deletePages(final List<Integer> targetPageNumbers) throws ImagingException;

    /**
     *
     * @param startingPageNumber
     * @param count
     * @return
     * @throws ImagingException
     */
    public abstract InputStream deletePageRange(final int startingPageNumber, int count)
            throws ImagingException;
    
    
    /**
     *
     * @param edgeLength
     * @return
     * @throws ImagingException
     */
    public abstract InputStream getThumbnail(int edgeLength) throws ImagingException;
    
    /**
     *
     * @param edgeLength
     * @param targetPageNumber
     * @return
     * @throws ImagingException
     */
    public abstract InputStream[] getThumbnails(int edgeLength, int targetPageNumber) throws ImagingException;


    /**
     * Sets the content type and derives the image format from its subtype.
     *
     * @param contentType
     */
    void setImageFormat(String contentType) throws ImagingException {
        // contentType is stored before the subtype is checked. If the subtype is rejected,
        // contentType already holds the new value while imgFormat keeps its previous value.
        this.contentType = contentType;
        // For "image/tiff" this gives ["image", "tiff"]. Only the part after the first slash is
        // used to pick the format.
        String[] ctParts = this.contentType.split("/");
        try {
            // valueOf is case sensitive, so the subtype is upper-cased first. For example, "tiff"
            // becomes "TIFF", which gives Format.TIFF.
            this.imgFormat = Format.valueOf(Format.class, ctParts[1].toUpperCase());

        } catch (IllegalArgumentException ex) {
            // An unrecognised subtype becomes TCM-07009, with the full content type as the message
            // argument.
            throw new ImagingException(SessionContext.getUserLocale(),
                    ex,
                    "TCM-07009",
                    new String[] {contentType});
        }
    }

    /**
     *
     * @return
     */
    public Format getImageFormat() throws ImagingException {
        // Null until a format has been assigned, whether by setImageFormat or by a subclass
        // writing imgFormat directly.
        return this.imgFormat;
    }
}
