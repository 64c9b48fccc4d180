package oracle.imaging.render;

import com.sun.media.imageio.plugins.tiff.TIFFImageWriteParam;
import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.RenderedImageAdapter;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.common.AutoDeleteFileInputStream;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Pair;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.rendering.OPTransformEngine;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.session.SessionContext;
import oracle.ord.im.client.service.ImageHandler;
import oracle.ord.im.client.service.ImageHandlerException;
import oracle.ord.im.client.service.ImageHandlerFactory;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.FileSeekableOutputStream;
import oracle.ord.media.jai.io.MemoryCacheSeekableOutputStream;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Wraps the ORD API.
 */
public class OrdImageImpl extends AbstractImage {
    // Force use of pure java jai classes
    static {
        // Set before any JAI codec class runs, so that only the pure Java codecs are used.
        System.setProperty("com.sun.media.jai.disableMediaLib", "true");
        // Deletes any files with the "ord" prefix that are left in the temp area, once, when the
        // class loads.
        removeAllTempFiles();
    }

    public static void removeAllTempFiles() {
        TempFileManager.cleanupTempFiles(Logger.getLogger("oracle.imaging.service"), TEMP_FILE_PREFIX);
    }

    final int thumbnailWidth = 100;

    private IpmSystemConfig config = new IpmSystemConfig();

    private IpmLogger localLogger = IpmLogger.getServiceLogger(this);

    private ImageHandler ordlImageHandler;

    private String contentType;

    private String format;

    private String compression;

    private int pixHeight;

    private int pixWidth;

    private int currentScaleFactor = 100;

    private String sourceFile;

    private int xDpi = 200, yDpi = 200;

    private float displayConversionScale = .48f;

    private Rectangle2D cropRect;

    private RenderOptions.RotationStop currentRotation = RenderOptions.RotationStop.ZERO;

    private OPTransformEngine transformEngine;

    private static final String TEMP_FILE_PREFIX = "ord";

    public OrdImageImpl() {
        try {
            String gdFontPath = null;
            // For now, only need this in the case of non-Windows systems
            IpmSystemConfig config = new IpmSystemConfig();
            // The font path is only read on systems other than Windows. On Windows the engine is
            // started with null.
            if ((-1) == System.getProperty("os.name").indexOf("Windows")) {
                gdFontPath = config.getGDFontPath();
            }

            transformEngine = new OPTransformEngine(null);
            transformEngine.startTransformer(null, gdFontPath);
        } catch (Exception e) {
            localLogger.log(Level.ALL, "Unable to initialize transformation engine.");
            ExceptionHandler.logAndIgnoreException(e);
        }
    }

    /**
     * Clean up any resources.
     * Must be called when this object is no longer in use.
     */
    @Override
    public void dispose() {
        final String methodName = "dispose";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        // Closes the source stream opened by fromFile, fromStream or recombine. This is needed
        // before a new source is loaded, to release the file.
        if (null != this.internalInputStream) {
            try {
                this.internalInputStream.close();
            } catch (IOException ignore) {
                // can't really do anything
                ExceptionHandler.logAndIgnoreException(lp, ignore);
            }
        }

        localLogger.exiting(lp);
    }

    /**
     * Loads image document into image runtime.
     *
     * @param srcFile Image document file.
     * @throws ImagingException Error loading image document.
     */
    @Override
    public void fromFile(File srcFile) throws ImagingException {
        final String methodName = "fromFile #1";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.log(Level.FINEST, "loading: " + srcFile);

        try {
            this.sourceFile = srcFile.getAbsolutePath();
            this.internalInputStream = new FileSeekableStream(srcFile);
            loadFromSeekableStream(this.internalInputStream);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07011", new String[0]);
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Loads image document into image runtime.
     *
     * @param srcFilePath Image document file path.
     * @throws ImagingException Error loading image document.
     */
    @Override
    public void fromFile(String srcFilePath) throws ImagingException {
        final String methodName = "fromFile #2";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.log(Level.FINEST, "loading: " + srcFilePath);

        try {
            this.sourceFile = srcFilePath;
            this.internalInputStream = new FileSeekableStream(srcFilePath);
            loadFromSeekableStream(this.internalInputStream);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07011", new String[0]);
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Loads the image document from input stream.
     * @param srcStream Image document input stream
     * @throws ImagingException All errors
     * @throws IOException  All IO exceptions
     */
    @Override
    public void fromStream(InputStream srcStream) throws ImagingException, IOException {
        final String methodName = "fromStream";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            // A stream that is already seekable is used as it is. Any other stream is cached to a
            // file so that it can be read again from the start.
            if (srcStream instanceof SeekableStream) {
                this.internalInputStream = (SeekableStream)srcStream;
            }
            else {
                this.internalInputStream = new FileCacheSeekableStream(srcStream);
            }

            loadFromSeekableStream(this.internalInputStream);
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Sets up global image info.
     * @param srcStream
     * @throws ImagingException
     */
    private void loadFromSeekableStream(SeekableStream srcStream) throws ImagingException {
        final String methodName = "loadFromSeekableStream";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            // The handler reads the stream to find the size, type and compression. The page count
            // is worked out afterwards from the same stream.
            ordlImageHandler = ImageHandlerFactory.getImageHandler(srcStream);

            this.pixHeight = ordlImageHandler.getHeight();
            this.pixWidth = ordlImageHandler.getWidth();
            this.contentType = ordlImageHandler.getMimeType();
            this.compression = ordlImageHandler.getCompressionFormat();
            this.format = ordlImageHandler.getContentFormat();
            setImageFormat(contentType);
            pageCount = getDocumentPageCount();
        } catch (ImageHandlerException e) {
            Throwable cause = packageIntermediaException(e);
            throw new ImagingException(SessionContext.getUserLocale(), cause, "TCM-07012", new String[0]);
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Returns the underlying cause of the handler error so that it can be wrapped. When the cause
     * is an ImgException, its error code is logged.
     */
    private Throwable packageIntermediaException(ImageHandlerException e) {
        final String methodName = "packageIntermediaException";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        Throwable cause = e;
        if (null != cause) {
            cause = e.getCause();
            if (cause instanceof ImgException) {
                ImgException iex = (ImgException)cause;
                int errCode = iex.getErrorCode();
                localLogger.finest(lp, "ImgException errorCode: " + errCode);
            }
        }

        localLogger.logExitingDependency(lp);

        return cause;
    }

    /**
     * Retrieve the number of pages in the document.
     * @return Number of pages in the document
     * @throws ImagingException
     */
    private int getDocumentPageCount() throws ImagingException {
        final String methodName = "getDocumentPageCount";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return countPages(internalInputStream);
    }

    /**
     * Counts the number of pages in the TIFF (or just handles the first image in the rest)
     * @param inputStream input stream to use as TIFF source.
     * @return
     * @throws ImagingException
     */
    private int countPages(SeekableStream inputStream) throws ImagingException {
        final String methodName = "countPages";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            if (Format.TIFF == imgFormat) {
                SeekableStream instr = inputStream;

                int ifd_count = 0;
                long ifd_offset;
                try {
                    // The stream may already have been read by the image handler, so it is rewound
                    // before the header is read.
                    instr.seek(0);
                    // read byte order
                    byte[] header = new byte[10];
                    // Only the first 4 bytes are read: the byte-order mark and the value 42. The
                    // rest of the 10-byte buffer stays unused.
                    instr.readFully(header, 0, 4);
                    boolean isBigEndian = isBigEndian(header);
                    // go to ifd_offset. Location 4 from begin
                    instr.seek(4);
                    ifd_offset = readUnsignedInt(instr, isBigEndian);
                    Set<Long> visitedOffsets = new HashSet<Long>();
                    // Walks the chain of TIFF image file directories, one per page. Each directory
                    // ends with the offset of the next one, and an offset of 0 ends the chain, so
                    // a file with three pages yields three passes and ifd_count 3.
                    while (0 != ifd_offset) {
                        // A directory offset seen before means the chain loops back on itself.
                        // Without this check a looping file would never end the loop, so it is
                        // reported as an unreadable TIFF instead.
                        if (!visitedOffsets.add(ifd_offset)) {
                            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07013", new String[0]);
                        }
                        instr.seek(ifd_offset);
                        // Each directory starts with a 2-byte count of its entries, in the byte
                        // order taken from the header.
                        long entries = readUnsignedShort(instr, isBigEndian);
                        // Every directory entry is 12 bytes, so 5 entries are skipped as 60 bytes,
                        // which lands on the 4-byte offset of the next directory.
                        instr.skip(12 * entries);
                        ifd_offset = readUnsignedInt(instr, isBigEndian);
                        ifd_count++;
                    }
                } catch (IOException e) {
                    throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07013", new String[0]);
                }

                // The TIFF page count replaces the stored count. For any other format the count
                // already in pageCount is returned unchanged.
                pageCount = ifd_count;
            }
        } finally {
            localLogger.exiting(lp);
        }

        return pageCount;
    }

    /**
     * This saves the internal source file data after applying rotations, scaling, etc. to the
     * file specified.
     * @param filePath Absolute path of the file (and name) to save the image to.
     * @param outputFormat Output format to use.
     * @param pageNumber Page number to save as if the only page in the output.
     * @throws FileNotFoundException
     * @throws ImagingException
     * @throws IOException
     */
    @Override
    public void save(String filePath, RenderOptions.OutputFormat outputFormat, int pageNumber) throws FileNotFoundException,
                    ImagingException,
                    IOException {
        final String methodName = "save #3";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            String intermediateFilePath = null;

            if (outputFormat.equals(RenderOptions.OutputFormat.TIFF) || outputFormat.equals(RenderOptions.OutputFormat.JPEG) ||
                outputFormat.equals(RenderOptions.OutputFormat.GIF)) {
                // When rotated, export to an intermediate file first and apply the rotation
                // through ordImageImpl.save afterwards
                if (currentRotation == RenderOptions.RotationStop.ZERO) {
                    intermediateFilePath = filePath;
                } else {
                    // For example, "out.tif" with TIFF output gives the side file
                    // "out.tif.int.TIFF".
                    intermediateFilePath = filePath + ".int." + outputFormat.toString();
                }

                if (localLogger.isLoggable(Level.INFO))
                    localLogger.log(Level.INFO, "Saving image to: " + intermediateFilePath);
                transformEngine.setSourceDocument(this.sourceFile);
                transformEngine.setOutputFormat(new OutputFormatSpec(oracle.imaging.rendering.options.RenderOptions.CompressionType.LZW,
                          new oracle.imaging.rendering.options.RenderOptions().setFormat("image/" +
                                                                                         outputFormat.toString().toLowerCase()),
                                                                     config.getJpegImageQuality(), 96,
                                                                     config.getViewerMaxPages(),
                                                                     config.getOITProcessTimeout()));
                // The engine counts pages from 1 while pageNumber counts from 0. The width is the
                // scaled pixel width: 2000 px at a scale of 50 gives 1000.
                transformEngine.exportPage(intermediateFilePath, pageNumber + 1,
                                           (pixWidth * currentScaleFactor) / 100);
                if (localLogger.isLoggable(Level.INFO))
                    localLogger.log(Level.INFO, "Saved image file size(bytes): " +
                                               new File(intermediateFilePath).length() +
                                               ", Image scale factor: " + currentScaleFactor +
                                               ", Image width: " + pixWidth);
            } // end if outputFormat == TIFF / JPEG / GIF


            // This runs for output formats other than TIFF, JPEG and GIF, or when a rotation is
            // still pending on the side file.
            if (intermediateFilePath == null ||
                currentRotation != RenderOptions.RotationStop.ZERO) {

                // The side file is already scaled, so scaling is set to 100 while it is processed
                // to keep it from being scaled twice. The caller's scale is restored afterwards.
                int backupScaleFactor = currentScaleFactor;
                String originalSourceFile = sourceFile;
                if (intermediateFilePath != null) {
                    // Closes the current source stream before the side file is loaded in its
                    // place. The original source is loaded again once the side file is saved.
                    dispose();
                    fromFile(intermediateFilePath);
                    currentScaleFactor = 100;
                }
            FileSeekableOutputStream sos = new FileSeekableOutputStream(filePath);
                // the side file holds only the exported page
                save(sos, outputFormat, (intermediateFilePath != null) ? 0 : pageNumber);
                if (intermediateFilePath != null) {
                    currentScaleFactor = backupScaleFactor;
                    // The side file is only removed after a successful save. If the save throws,
                    // the side file stays on disk.
                    dispose();
                    new File(intermediateFilePath).delete();
                    fromFile(originalSourceFile);
                }
            }
        } catch (Exception ex) {
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-07036", new String[0]);
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Save the contents with a given output format and page number to a stream.
     * @param outputStream
     * @param outputFormat
     * @param pageNumber
     * @throws FileNotFoundException
     * @throws ImagingException
     * @throws IOException
     */
    @Override
    public void save(OutputStream outputStream, RenderOptions.OutputFormat outputFormat, int pageNumber) throws FileNotFoundException,
                                                                                        ImagingException,
                                                                                        IOException {
        final String methodName = "save #1";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            // for Oracle image server the stream need to be SeekableOutputStream
            SeekableOutputStream sos = null;
            // The image handler writes to a seekable stream, so a plain stream is wrapped first.
            if (outputStream instanceof SeekableOutputStream)
                sos = (SeekableOutputStream)outputStream;
            else
                sos = SeekableOutputStream.wrapOutputStream(outputStream);
            // Crop, scale and rotation settings are put into the command string here, so they must
            // be set before save is called.
            String processCommands = getOutputCommandString(pageNumber, outputFormat);
            try {
                TimingLogPoint lp2 = localLogger.enteringAPI(ordlImageHandler.getClass(), "save",
                                                             "processCopy " + processCommands);
                ordlImageHandler.processCopy(sos, processCommands);
                localLogger.exiting(lp2);
            } catch (ImageHandlerException e) {
                Throwable cause = packageIntermediaException(e);
                throw new ImagingException(SessionContext.getUserLocale(), cause, "TCM-07014", new String[0]);
            } finally {
                // must close the output stream explicitly to process the written file
                sos.close();
            }
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Saves merged TIFF image to a stream
     * @param outputStream stream to write to
     * @param inStrs inputs that are source TIFFs to get appended
     * @throws IOException
     * @throws ImagingException
     */
    public void saveToTiff(OutputStream outputStream, InputStream[] inStrs) throws IOException, ImagingException {
        final String methodName = "saveToTiff";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        // for Oracle image server the stream need to be SeekableOutputStream
        SeekableOutputStream sos = null;
        if (outputStream instanceof SeekableOutputStream)
            sos = (SeekableOutputStream)outputStream;
        else
            sos = SeekableOutputStream.wrapOutputStream(outputStream);

        StringBuilder sb = new StringBuilder();
        sb.append("fileFormat=");
        // Adds every input image after the last page of the loaded image, using LZW compression.
        sb.append(ServerUtils.getFileFormatType(imgFormat));
        // only support LZW for compression.
        sb.append(",compressionFormat=LZW");
        sb.append(",addpages=end");
        String processCommands = sb.toString();
        try {
            TimingLogPoint lp2 = localLogger.enteringAPI(ordlImageHandler.getClass(), "processCopy",
                                                         processCommands);
            ordlImageHandler.processCopy(sos, processCommands, inStrs);
            localLogger.exiting(lp2);
        } catch (ImageHandlerException e) {
            Throwable cause = packageIntermediaException(e);
            throw new ImagingException(SessionContext.getUserLocale(), cause,
                                       "TCM-07014", new String[0]);
        } finally {
            // must close the output stream explicitly to process the written file
            sos.close();
            localLogger.exiting(lp);
        }
    }

    /**
     * Saves the internal source file data after applying rotations, scaling, etc. to a file.
     * The file will be saved to a temporary location that must be cleaned up by the caller.
     * @param outputFormat output file format
     * @param pageNumber page number that should appear as a single page
     * @return String path for saved file that must be cleaned up by the caller.
     * @throws FileNotFoundException
     * @throws ImagingException
     * @throws IOException
     */
    @Override
    public String save(RenderOptions.OutputFormat outputFormat, int pageNumber) throws FileNotFoundException,
                                                                                       ImagingException,
                                                                                       IOException {
        final String methodName = "save #2";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        File destFile = null;
        try {
            // If save fails, the temp file is deleted, or marked for deletion at exit if the
            // delete fails. On success the caller owns the file and must remove it.
            destFile =
                    TempFileManager.createTempFile(TEMP_FILE_PREFIX, ServerUtils.getFormatExtension(outputFormat));
            localLogger.log(Level.FINEST, "saving to: " + destFile);
            save(destFile.getAbsolutePath(), outputFormat, pageNumber);
        } catch (FileNotFoundException ex) {
            if (null != destFile) {
                if (!destFile.delete())
                    destFile.deleteOnExit();
            }
            throw ex;
        } catch (ImagingException ex) {
            if (null != destFile) {
                if (!destFile.delete())
                    destFile.deleteOnExit();
            }
            throw ex;
        } catch (IOException ex) {
            if (null != destFile) {
                if (!destFile.delete())
                    destFile.deleteOnExit();
            }
            throw ex;
        } finally {
            localLogger.exiting(lp);
        }

        return destFile.getAbsolutePath();
    }

    /**
     * Recombines the specified page files into a single output
     * @param pageFiles
     * @return the file path for the result
     * @throws ImagingException
     */
    @Override
    public String recombine(String[] pageFiles) throws ImagingException, IOException {
        final String methodName = "recombine";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        File destFile = null;
        // The result of a recombine is always TIFF, whatever format was loaded before.
        imgFormat = Format.TIFF;

        SeekableOutputStream sos = null;
        AutoDeleteFileInputStream[] inStrs = null;
        try {
            RenderOptions.OutputFormat outputFormat =
                RenderOptions.OutputFormat.valueOf(imgFormat.toString());
            destFile =
                    TempFileManager.createTempFile(TEMP_FILE_PREFIX, ServerUtils.getFormatExtension(outputFormat));
            sos = new FileSeekableOutputStream(destFile);

            // The first page file becomes the base image, and the others are passed on to be added
            // at the end. pageFiles must hold at least one entry.
            inStrs = new AutoDeleteFileInputStream[(pageFiles.length - 1)];
            // The base image is loaded through a stream that deletes its file when closed, so each
            // page file is used up by this call. It replaces the source loaded before, which is
            // closed first.
            dispose();
            this.internalInputStream = SeekableStream.wrapInputStream(new AutoDeleteFileInputStream(pageFiles[0]),
                                                                      true);
            this.loadFromSeekableStream(this.internalInputStream);
            for (int ndx = 1; ndx < pageFiles.length; ndx++) {
                inStrs[(ndx - 1)] = new AutoDeleteFileInputStream(pageFiles[ndx]);
            }

            localLogger.log(Level.FINEST, "recombining into: " + destFile);
            saveToTiff(sos, inStrs);

            // now that the consumable inputs are delivered set ivars to no longer reference the data
            dispose();

            return destFile.getAbsolutePath();
        } catch (IOException e) {
            if (null != destFile) {
                if (!destFile.delete())
                    destFile.deleteOnExit();
            }
            throw e;
        } finally {
            // The output stream and all page streams are closed even when the merge fails. Closing
            // the page streams deletes their files.
            try {
                if (null != sos) {
                    sos.close();
                }
            } finally {
                if (null != inStrs) {
                    for (int i = 0; (i < inStrs.length); i++) {
                        if (null != inStrs[i]) {
                            inStrs[i].close();
                        }
                    }
                }

            }
            localLogger.exiting(lp);
        }
    }

    /**
     * Get the saving command string and apply the rotation/scale/crop settings with the given
     * output format and page number
     * @param pageNumber
     * @param outputFormat
     * @return
     * @throws ImagingException
     */
    private String getOutputCommandString(int pageNumber,
                                          RenderOptions.OutputFormat outputFormat) throws ImagingException {
        // todo: test rotation
        StringBuilder sb = new StringBuilder();
        // The output format name must match a Format constant, or valueOf throws.
        Format requestedFormat = Format.valueOf(outputFormat.toString());
        sb.append("fileFormat=");
        sb.append(ServerUtils.getFileFormatType(requestedFormat));
        switch (outputFormat) {
        case TIFF:
            // only support LZW for compression.
            sb.append(",compressionFormat=LZW");
            break;
        case JPEG:
            sb.append(",compressionQuality=");
            sb.append(config.getJpegImageQuality());
            break;

        }
        // for TIFF there is a page number
        if (super.getImageFormat() == Format.TIFF) {
            sb.append(",page=");
            sb.append(pageNumber);
        }

        // The crop box is truncated to whole pixels, for example (10.7, 5.2, 100.9, 50.0) becomes
        // "cut=10 5 100 50".
        if (null != this.cropRect && !this.cropRect.isEmpty()) {
            sb.append(",cut=");
            sb.append(((int)this.cropRect.getX()) + " " + ((int)this.cropRect.getY()) + " ");
            sb.append(((int)this.cropRect.getWidth()) + " " + ((int)this.cropRect.getHeight()));
        }
        // The scale is given as a fraction, for example a scale factor of 50 gives
        // scale="0.500000". A factor of 100 adds nothing.
        if (100 != currentScaleFactor) {
            float scale = currentScaleFactor / 100.0f;
            sb.append(String.format(",scale=\"%f\"", scale));
        }
        addRotateCommandString(sb);

        return sb.toString();
    }

    /**
     * A rotation of ZERO adds nothing. The other stops add their angle in degrees.
     */
    private void addRotateCommandString(StringBuilder sb) {
        switch (currentRotation) {
        case ZERO:
            break;
        case NINETY:
            sb.append(",rotate=90");
            break;
        case ONE_EIGHTY:
            sb.append(",rotate=180");
            break;
        case TWO_SEVENTY:
            sb.append(",rotate=270");
            break;
        }
    }

    /**
     * Set the crop rectangle.
     * @param boundingRect rectangle in full size coordinates
     * @return the rectangle passed in
     */
    public Rectangle2D crop(Rectangle2D boundingRect) {
        // A null or empty rectangle turns cropping off instead of cropping to nothing.
        if (null != boundingRect && !boundingRect.isEmpty()) {
            this.cropRect = boundingRect;
        } else {
            this.cropRect = null;
        }

        return this.cropRect;
    }

    /**
     * Scale a page image.
     * @param newScaleFactor Percentage to scale page image. (1-100)
     * @param page Page to scale.
     * @throws ImagingException Error scaling image document.
     */
    @Override
    public RenderedImage scale(int newScaleFactor, int page) throws ImagingException {
        final String methodName = "scale #2";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        // todo: throw ImagingException??
        // todo: handle page?

        currentScaleFactor = newScaleFactor;

        localLogger.exiting(lp);

        return null;
    }

    /**
     * Scale a page image.
     * @param newScaleFactor Percentage to scale page image. (1-100)
     * @param allPages If true all pages are scaled, otherwise, only current page is scaled.
     * @throws ImagingException Error scaling image document.
     */
    @Override
    public void scale(int newScaleFactor, boolean allPages) throws ImagingException {
        final String methodName = "scale #1";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        currentScaleFactor = newScaleFactor;

        localLogger.exiting(lp);
    }

    /**
     * Gets current scale factor for a page image.
     * @return Returns the scale factor currently applied to a page.
     * @throws ImagingException Error getting current scale.
     */
    @Override
    public int getCurrentScale() throws ImagingException {
        final String methodName = "getCurrentScale";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        // This should control how the image document gets displayed (like edit document menu would)
        localLogger.exiting(lp);

        return currentScaleFactor;
    }

    /**
     * Rotate image document.
     *
     * @param newRotation New image rotation relative to current orientation.
     * @param page Page to rotate.
     * @throws ImagingException Error rotating image document.
     */
    @Override
    public RenderedImage rotate(RenderOptions.RotationStop newRotation, int page) throws ImagingException {
        final String methodName = "rotate #2";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        // todo: throw ImagingException???
        currentRotation = newRotation;

        localLogger.exiting(lp);

        return null;
    }

    /**
     * Rotate image document.
     *
     * @param newRotation New image rotation relative to current orientation.
     * @param allPages If true all pages are rotated, otherwise, only current page is rotated.
     * @throws ImagingException Error rotating image document.
     */
    @Override
    public void rotate(RenderOptions.RotationStop newRotation, boolean allPages) throws ImagingException {
        final String methodName = "rotate #1";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        currentRotation = newRotation;

        localLogger.exiting(lp);
    }

    /**
     * Gets current rotation for a page image.
     * @return Returns the rotation currently applied to a page.
     * @throws ImagingException Error getting current rotation.
     */
    @Override
    public RenderOptions.RotationStop getCurrentRotation() throws ImagingException {
        final String methodName = "getCurrentRotation";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return currentRotation;
    }

    /**
     * Returns a string describing the mime type of the page, such as "image/tiff".
     * @return
     * @throws ImagingException
     */
    @Override
    public String getImageMimeType() throws ImagingException {
        final String methodName = "getImageMimeType";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return contentType;
    }

    /**
     * Returns the total number of pages for the document.
     * @return
     * @throws ImagingException
     */
    @Override
    public int getPageCount() throws ImagingException {
        final String methodName = "getPageCount";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return pageCount;
    }

    @Override
    public int getPixHeight() {
        final String methodName = "getPixHeight";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return pixHeight;
    }

    @Override
    public int getPixWidth() {
        final String methodName = "getPixWidth";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return pixWidth;
    }

    @Override
    public int getXDpi() throws ImagingException {
        final String methodName = "getXDpi";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return xDpi;
    }

    @Override
    public int getYDpi() throws ImagingException {
        final String methodName = "getYDpi";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        localLogger.exiting(lp);

        return yDpi;
    }

    /**
     * Append image documents to the document.
     *
     * @param newPageStreams Image document streams to append to document.
     * @return New image document stream with appended pages.
     * @throws ImagingException Error appending pages to image document.
     */
    @Override
    public InputStream appendPages(InputStream[] newPageStreams) throws ImagingException {
        final String methodName = "appendPages";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        // append to end
        String processCommand = String.format("AddPages=end");
        InputStream is = executeOrdProcessCommand(processCommand, newPageStreams);

        localLogger.exiting(lp);

        return is;
    }

    public InputStream appendPages(File newPage) throws ImagingException {
        ImageWriter writer = null;
        Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
        writer = (ImageWriter)writers.next();
        ImageOutputStream imageOutputStream = null;
        InputStream isImage = null;
        try {
            // Writes the pages of the source file followed by the pages of newPage into a new
            // little-endian TIFF temp file, then counts the pages in the result.
            File tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".tif");
            tempFile.deleteOnExit();
            TIFFImageWriteParam tiffWriteParam = new TIFFImageWriteParam(Locale.US);
            tiffWriteParam.setCompressionMode(TIFFImageWriteParam.MODE_EXPLICIT);
            imageOutputStream = ImageIO.createImageOutputStream(tempFile);
            writer.setOutput(imageOutputStream);
            writer.prepareWriteSequence(null);

            // The byte order is set after the write sequence is prepared, so it applies to the
            // image data written from here on.
            imageOutputStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);

            writeImageToSequence(new File(sourceFile), writer, tiffWriteParam);
            writeImageToSequence(newPage, writer, tiffWriteParam);

            try (FileSeekableStream tempFileStream = new FileSeekableStream(tempFile)) {
                pageCount = countPages(tempFileStream);
            }

            isImage = new AutoDeleteFileInputStream(tempFile);
        } catch (IOException ex) {
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-07011", new String[0]);
        } finally {
            if (writer != null) {
                try {
                    writer.endWriteSequence();
                } catch (IOException e) {
                }
                writer.dispose();
            }
            if (imageOutputStream != null) {
                try {
                    imageOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return isImage;
    }

    /**
     * Appends every page of the file to the writer's open sequence. A file that no codec can read
     * adds nothing and raises no error.
     */
    public void writeImageToSequence(File file, ImageWriter writer,
                                     TIFFImageWriteParam tiffWriteParam) throws IOException {
        try (FileSeekableStream sourcefileStream = new FileSeekableStream(file)) {
            String[] sourceCodecs = ImageCodec.getDecoderNames(sourcefileStream);
            if (sourceCodecs == null || sourceCodecs.length == 0) {
                return;
            }
            ImageCodec codec = ImageCodec.getCodec(sourceCodecs[0]);
            final String codecName = codec.getFormatName();
            String decoderName = codecName;
            ImageDecoder decoder =
                ImageCodec.createImageDecoder(decoderName, sourcefileStream, null);
            int numPages = decoder.getNumPages();
            for (int i = 0; i < numPages; i++) {
                RenderedImage image = decoder.decodeAsRenderedImage(i);
                BufferedImage bi =
                    new RenderedImageAdapter(image).getAsBufferedImage();
                IIOImage iioImage = new IIOImage(bi, null, null);
                // 1-bit images are written with CCITT T.6 compression and all others with LZW. The
                // shared parameter object is reset for each page because pages in one file can differ
                // in depth.
                if (bi.getColorModel().getPixelSize() == 1) {
                    tiffWriteParam.setCompressionType("CCITT T.6");
                } else {
                    tiffWriteParam.setCompressionType("LZW");
                }
                writer.writeToSequence(iioImage, tiffWriteParam);
                bi.flush();
            }
        }
    }

    /**
     * Insert image documents into the document starting at the specified page.
     *
     * @param insertAtPage Page to insert at.
     * @param newPageStreams Image document streams to insert.
     * @return New image document stream with document pages.
     * @throws ImagingException Error inserting pages into image document.
     */
    @Override
    public InputStream insertPages(int insertAtPage, InputStream[] newPageStreams) throws ImagingException {
        final String methodName = "insertPages";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        // Pages are counted from 1, and at least one stream to insert is required.
        if ((1 > insertAtPage) || (null == newPageStreams) || (1 > newPageStreams.length)) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", new String[0]);
        }

        // insert on page location
        String processCommand = String.format("AddPages=%d", insertAtPage - 1);
        InputStream is = executeOrdProcessCommand(processCommand, newPageStreams);

        localLogger.exiting(lp);

        return is;
    }

    /**
     * Insert an image document into the document starting at the specified page.
     *
     * @param insertAtPage Page to insert at.
     * @param newPage Image document file to insert.
     * @return New image document stream with document pages.
     * @throws ImagingException Error inserting pages into image document.
     */
    public InputStream insertPages(int insertAtPage, File newPage) throws ImagingException {
        ImageOutputStream ios = null;
        FileSeekableStream sourcefileStream = null;
        boolean doneInserting = false;
        InputStream isImage = null;
        ImageWriter writer = null;

        // create the Writers
        Iterator writers = ImageIO.getImageWritersByFormatName("tiff");

        // get the first Writer
        writer = (ImageWriter)writers.next();
        // set the compression quality to lossless
        TIFFImageWriteParam tiffWriteParam = new TIFFImageWriteParam(Locale.US);
        tiffWriteParam.setCompressionMode(TIFFImageWriteParam.MODE_EXPLICIT);
        // user's count pages start from 1. Code counts pages starting from 0
        insertAtPage--;

        try {
            File tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".tif");
            tempFile.deleteOnExit();
            ios = ImageIO.createImageOutputStream(tempFile);

            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            ios.setByteOrder(ByteOrder.LITTLE_ENDIAN);


            // Select the appropriate ImageDecoder
            sourcefileStream = new FileSeekableStream(this.sourceFile);
            String[] sourceCodecs = ImageCodec.getDecoderNames(sourcefileStream);
            if (sourceCodecs != null && sourceCodecs.length != 0) {
                ImageCodec codec = ImageCodec.getCodec(sourceCodecs[0]);
                String decoderName = codec.getFormatName();
                ImageDecoder decoder =
                    ImageCodec.createImageDecoder(decoderName, sourcefileStream, null);
                int numPages = decoder.getNumPages();
                // Inserting exactly at numPages is allowed and means the new pages go at the end.
                if (insertAtPage > numPages)
                    throw new ImagingException(SessionContext.getUserLocale(),
                                               "TCM-07028", new String[0]);
                for (int i = 0; i < numPages; i++) {
                    // Puts all pages of newPage in front of page insertAtPage, once only.
                    if (i >= insertAtPage && !doneInserting) {
                        writeImageToSequence(newPage, writer, tiffWriteParam);
                        doneInserting = true;
                    }
                    RenderedImage image = decoder.decodeAsRenderedImage(i);
                    BufferedImage bi =
                        new RenderedImageAdapter(image).getAsBufferedImage();
                    IIOImage iioImage = new IIOImage(bi, null, null);
                    if (bi.getColorModel().getPixelSize() == 1) {
                        tiffWriteParam.setCompressionType("CCITT T.6");
                    } else {
                        tiffWriteParam.setCompressionType("LZW");
                    }
                    writer.writeToSequence(iioImage, tiffWriteParam);
                    bi.flush();
                }
                if (!doneInserting) {
                    writeImageToSequence(newPage, writer, tiffWriteParam);
                }
            }
            try (FileSeekableStream tempFileStream = new FileSeekableStream(tempFile)) {
                pageCount = countPages(tempFileStream);
            }

            isImage = new AutoDeleteFileInputStream(tempFile);
        } catch (IOException ex) {
            throw new ImagingException(SessionContext.getUserLocale(), ex, "TCM-07011", new String[0]);
        } finally {
            if (writer != null) {
                try {
                    writer.endWriteSequence();
                } catch (IOException e) {
                }
                writer.dispose();
            }
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                }
            }
            if (sourcefileStream != null) {
                try {
                    sourcefileStream.close();
                } catch (IOException e) {
                }
            }
        }
        return isImage;
    }

    /**
     * Executes a single ord process command which does not require a second set of inputs.
     * @param processCommand
     * @return
     * @throws ImagingException
     */
    private InputStream executeOrdProcessCommand(String processCommand) throws ImagingException {
        final String methodName = "executeOrdProcessCommand #1";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        InputStream isImage = null;
        FileOutputStream fos = null;

        try {
            File tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".bin");
            tempFile.deleteOnExit();
            fos = new FileOutputStream(tempFile);
            localLogger.log(Level.FINEST, "processCopy to: " + tempFile);
            // The handler output goes through a memory-cached seekable stream into the temp file.
            // Closing the stream writes the result out before the file is reopened for reading.
            SeekableOutputStream sos = new MemoryCacheSeekableOutputStream(fos);
            TimingLogPoint lp2 = localLogger.enteringAPI(ordlImageHandler.getClass(), "processCopy",
                                                         processCommand);
            ordlImageHandler.processCopy(sos, processCommand);
            localLogger.exiting(lp2);
            sos.close();
            // The returned stream deletes the temp file when closed. Until then the file is also
            // marked for deletion at exit.
            isImage = new AutoDeleteFileInputStream(tempFile);
        } catch (ImageHandlerException e) {
            Throwable cause = packageIntermediaException(e);
            throw new ImagingException(SessionContext.getUserLocale(), cause, "TCM-07014", new String[0]);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07011", new String[0]);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

            localLogger.exiting(lp);
        }

        return isImage;
    }

    /**
     * A utility method that handles passing a second set of inputs in addition to getting a new
     * result back.
     * @param processCommand
     * @param newPageStreams
     * @return
     * @throws ImagingException
     */
    private InputStream executeOrdProcessCommand(String processCommand,
                                                 InputStream[] newPageStreams) throws ImagingException {
        final String methodName = "executeOrdProcessCommand #2";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        InputStream isImage = null;
        FileOutputStream fos = null;

        try {
            File tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".tif");
            tempFile.deleteOnExit();
            fos = new FileOutputStream(tempFile);
            localLogger.log(Level.FINEST, "processCopy to: " + tempFile);
            SeekableOutputStream sos = new MemoryCacheSeekableOutputStream(fos);
            TimingLogPoint lp2 = localLogger.enteringAPI(ordlImageHandler.getClass(), "processCopy",
                                                         processCommand);
            ordlImageHandler.processCopy(sos, processCommand, newPageStreams);
            localLogger.exiting(lp2);
            sos.close();
            if (null != fos) {
                fos.close();
            }

            // Adding pages changes the document, so the page count is read again from the new
            // file.
            try (FileSeekableStream tempFileStream = new FileSeekableStream(tempFile)) {
                pageCount = countPages(tempFileStream);
            }

            isImage = new AutoDeleteFileInputStream(tempFile);
        } catch (ImageHandlerException e) {
            Throwable cause = packageIntermediaException(e);
            throw new ImagingException(SessionContext.getUserLocale(), cause, "TCM-07014", new String[0]);
        } catch (IOException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07011", new String[0]);
        } finally {
            localLogger.exiting(lp);

            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return isImage;
    }

    /**
     * Delete a page from the document.
     *
     * @param pageToDelete Page to delete.
     * @return New image document stream with document pages.
     * @throws ImagingException Error deleting pages from image document.
     */
    @Override
    public InputStream deletePage(int pageToDelete) throws ImagingException {
        final String methodName = "deletePage";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        InputStream isResult = null;
        try {
            String processCommand = String.format("DeletePages=list %d", pageToDelete);
            isResult = executeOrdProcessCommand(processCommand);
        } finally {
            localLogger.exiting(lp);
        }

        return isResult;
    }

    /**
     * Delete pages from the document.
     *
     * @param pagesToDelete Pages to delete.
     * @return New image document stream with document pages.
     * @throws ImagingException Error deleting pages from image document.
     */
    @Override
    public InputStream deletePages(List<Integer> pagesToDelete) throws ImagingException {
        final String methodName = "deletePages";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        InputStream isResult = null;
        try {
            // Make them 0-based--the calling code uses 1-based for the call
            StringBuilder sb = new StringBuilder("DeletePages=list");
            for (int pgNo : pagesToDelete) {
                sb.append(" ");
                sb.append(pgNo - 1);
            }
            String processCommand = sb.toString();
            isResult = executeOrdProcessCommand(processCommand);
        } finally {
            localLogger.exiting(lp);
        }

        return isResult;
    }

    /**
     * Delete pages from the document.
     *
     * @param startPage First page to delete.
     * @param endPage Last page to delete. (inclusive)
     * @return New image document stream with document pages.
     * @throws ImagingException Error deleting pages from image document.
     */
    @Override
    public InputStream deletePageRange(int startPage, int endPage) throws ImagingException {
        final String methodName = "deletePageRange";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        String processCommand = String.format("deletePages=list %d-%d", startPage, endPage);
        InputStream isImage = executeOrdProcessCommand(processCommand);

        localLogger.exiting(lp);

        return isImage;
    }

    /**
     * Move pages from one page to another in the document.
     *
     * @param pagesToMove The list contains a source page and its target page. All page numbers are
     *                    start from 1.
     * @return New image document stream with document pages.
     * @throws ImagingException Error moving pages from image document.
     */
    public InputStream movePages(List<Pair<Integer, Integer>> pagesToMove) throws ImagingException {
        final String methodName = "movePages";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        InputStream isResult = null;
        try {
            // Make them 0-based--the calling code uses 1-based for the call
            StringBuilder sb = new StringBuilder("MovePages=");
            for (Pair<Integer, Integer> pgMove : pagesToMove) {
                sb.append(pgMove.getFirst() - 1);
                sb.append(":");
                sb.append(pgMove.getSecond() - 1);
                sb.append(" ");
            }
            String processCommand = sb.toString();
            isResult = executeOrdProcessCommand(processCommand);
        } finally {
            localLogger.exiting(lp);
        }

        return isResult;
    }

    /**
     * Get thumbnail for the specified page in the document.
     *
     * @param pageNo Page to get thumbnail from. (starts at 1)
     * @return Thumbnail stream for specified page.
     * @throws ImagingException Error getting thumbnail.
     */
    @Override
    public InputStream getThumbnail(int pageNo) throws ImagingException {
        final String methodName = "getThumbnail";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());
        // Leverage scaling down, assume pixels will always be wider, thus limiting by width
        final int buffer = 30;
        // The page number is changed to count from 0. The width is limited to 100 and the height
        // to 130, allowing for pages taller than they are wide.
        String processCommand = getThumbnailCommandString(pageNo - 1, thumbnailWidth, thumbnailWidth + buffer);
        InputStream isImage = executeOrdProcessCommand(processCommand);

        localLogger.exiting(lp);

        return isImage;
    }

    /**
     * Get thumbnails for the startPage through the maxPages (or end of document--whichever comes
     * first).
     *
     * @param startPage First page to get thumbnail. (starts at 1)
     * @param maxPages Max number of pages to recieve thumbnails for. (1-10)
     * @return Array of thumbnail streams.
     * @throws ImagingException Error getting thumbnails.
     */
    @Override
    public InputStream[] getThumbnails(int startPage, int maxPages) throws ImagingException {
        final String methodName = "getThumbnails";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        // The count is capped at 10 and at the pages that remain. For example, 12 pages from page
        // 5 gives 8 thumbnails, and a start page past the end gives a negative size, which makes
        // the array creation throw.
        int thumbnailCount = Math.min((pageCount - startPage) + 1, 10); // cannot go beyond the end
        InputStream[] thumbnails = new InputStream[thumbnailCount];
        for (int pgNo = 0; pgNo < thumbnailCount; pgNo++) {
            thumbnails[pgNo] = getThumbnail(startPage + pgNo);
        }

        localLogger.exiting(lp);
        return thumbnails;
    }

    /**
     * Create a new image file with the specified annotations directly applied to the pixels. The
     * resultant file will be in the same formate as the original.
     *
     * @param destFile
     * @param annotationSet Annotations to apply to the image pixels.
     * @throws ImagingException
     */
    public void burnAnnotationsToFile(String destFile,
                                      List<Annotation> annotationSet) throws ImagingException {
        final String methodName = "burnAnnotationsToFile";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        try {
            AnnotationCustomProcessor annotProc =
                new AnnotationCustomProcessor(this.getPageCount(), annotationSet);
            // This is set again in case it was changed after class loading, because the annotation
            // processing below uses JAI.
            System.setProperty("com.sun.media.jai.disableMediaLib", "true");
            FileSeekableOutputStream sos = new FileSeekableOutputStream(destFile);
            localLogger.log(Level.FINEST, "customProcess to: " + destFile);

            String tiffCompression = "compressionFormat=LZW";
            TimingLogPoint lp2 = localLogger.entering(ordlImageHandler.getClass(), "customProcess",
                                                      tiffCompression);
            // Every page is rewritten with its annotations drawn into the pixels, using LZW
            // compression.
            ordlImageHandler.customProcess(sos, annotProc, "", tiffCompression);
            localLogger.exiting(lp2);
            sos.close();
        } catch (Exception e) {
            throw new ImagingException(SessionContext.getUserLocale(), e,
                                       "TCM-07029", new String[]{destFile});
        } finally {
            localLogger.exiting(lp);
        }
    }

    /**
     * Get the thumbnail creation command string
     * @param pageNumber
     * @param scaleX
     * @param scaleY
     * @return
     */
    private String getThumbnailCommandString(int pageNumber, int scaleX, int scaleY) throws ImagingException {
        final String methodName = "getThumbnail";
        TimingLogPoint lp = localLogger.logEnteringMethod(methodName, getClass());

        StringBuilder sb = new StringBuilder();

        localLogger.finest(lp, sb.toString());

        localLogger.exiting(lp);
        return sb.toString();
    }

    /**
     * Determines whether the TIFF is big endian or not. Uses the 4-byte header.
     * @param header
     * @return
     * @throws IOException
     * @throws ImagingException
     */
    private boolean isBigEndian(final byte[] header) throws IOException, ImagingException {
        // "II" followed by 42 as a little-endian short is little-endian TIFF, and "MM" followed by
        // 42 as a big-endian short is big-endian TIFF. Any other header is rejected as not being a
        // TIFF.
        if (('I' == header[0]) && ('I' == header[1]) && (42 == header[2]) && (0 == header[3])) {
            return false;
        } else if (('M' == header[0]) && ('M' == header[1]) && (0 == header[2]) &&
                   (42 == header[3])) {
            return true;
        } else {
            // neither
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07013", new String[0]);
        }
    }

    /**
     * Reads a 4-byte unsigned integer (TIFF-friendly)
     * @param instr
     * @param isBigEndian
     * @return
     * @throws IOException
     */
    private long readUnsignedInt(SeekableStream instr, boolean isBigEndian) throws IOException {
        // TIFF stores its offsets in the byte order named in the header, so the reader must be
        // chosen to match it.
        if (isBigEndian) {
            return instr.readUnsignedInt();
        } else {
            return instr.readUnsignedIntLE();
        }
    }

    /**
     * Reads a 2-byte unsigned short (TIFF-friendly)
     * @param instr
     * @param isBigEndian
     * @return
     * @throws IOException
     */
    private long readUnsignedShort(SeekableStream instr, boolean isBigEndian) throws IOException {
        if (isBigEndian) {
            return instr.readUnsignedShort();
        } else {
            return instr.readUnsignedShortLE();
        }
    }
}
