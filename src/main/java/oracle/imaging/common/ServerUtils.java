/*
 * Static helpers for server code: reading and caching the Fusion Apps configuration milestone,
 * validating and displaying NameId request values, mapping image MIME types and formats to
 * extensions and format codes, copying streams and files, and small file checks. The milestone is
 * read once from FAConfig.cfg under the ipm.oracle.home system property and then served from a
 * static field. The extension and format mappers take their values from InternalConstants, so a
 * new image type needs entries there and a new case here.
 */
package oracle.imaging.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.imaging.NameId;
import oracle.imaging.RenderOptions;
import oracle.imaging.render.AbstractImage;

public class ServerUtils
{
    // Retain the milestone of the config
    // in order to avoid re-do the job on the config file
    private static String FAMilestone;

    public ServerUtils()
    {
    }

    /**
     * Note, the Fusion Apps config information will always load from the FS.
     *
     * @return config milestone
     */
    public static String getFAConfigMilestone()
    {
        // After the first call the result, including the default, is cached in FAMilestone, so
        // later calls do not see edits to FAConfig.cfg.
        if (FAMilestone == null) {
            // Used when the file is missing or unreadable, or when its FAConfigMilestone entry is
            // absent or empty.
            final String DEFAULT_FACONFIG_MILESTONE = "11.12";
            FileInputStream fileInput = null;

            try {
                // look for milestone in FAconfig file.
                String fileName =
                    System.getProperty("ipm.oracle.home") + File.separatorChar +
                    "ipm" + File.separatorChar + "config" + File.separatorChar +
                    "FAConfig.cfg";

                // If ipm.oracle.home is unset, string concatenation makes the path begin with the
                // text null.
                File file = new File(fileName);
                if (file.exists()) {
                    fileInput = new FileInputStream(file);
                    Properties properties = new Properties();
                    properties.load(fileInput);

                    // The stream is closed here on success; the catch blocks close it on failure.
                    fileInput.close();

                    String faConfigMilestone =
                        properties.getProperty("FAConfigMilestone");

                    if (faConfigMilestone != null &&
                        !faConfigMilestone.equals("")) {
                        FAMilestone = faConfigMilestone;
                    } else
                        FAMilestone = DEFAULT_FACONFIG_MILESTONE;
                }

                else {
                    FAMilestone = DEFAULT_FACONFIG_MILESTONE;
                }

            } catch (FileNotFoundException e) {
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException ioe) {
                    }
                }

                FAMilestone = DEFAULT_FACONFIG_MILESTONE;

            } catch (IOException e) {
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException ioe) {
                    }
                }

                FAMilestone = DEFAULT_FACONFIG_MILESTONE;
            }

        }

        return FAMilestone;
    }

    /**
     * A value is valid when its id is positive, or when its id is 0 and it has a non-blank name.
     * For example, id 7 is valid, id 0 with name "Inv" is valid, id 0 with name "  " is not, and
     * id -1 with any name is not.
     */
    public static boolean isValidRequestNameId(NameId nameId)
    {
        if (nameId == null) {
            return false;
        }

        // Check for Id greater than Zero -or- Id equal to zero with a
        // specific name
        return (nameId.getId() > 0 ||
                (nameId.getId() == 0 && nameId.getName() != null &&
                 nameId.getName().trim().length() != 0));
    }

    public static boolean isValidRequestId(long id)
    {
        // Only ids greater than zero are valid
        return (id > 0);
    }

    /**
     * Joins the positive id and the non-empty name. For example, id 5 with name "Doc" gives "5,
     * Doc", id 0 with name "Doc" gives "Doc", and id 0 with no name gives "-1".
     */
    public static String getNameIdDisplay(NameId nameId)
    {
        if (nameId == null) {
            return "null";
        }

        String display = "";

        if (nameId.getId() > 0)
            display = display + nameId.getId();

        if (nameId.getName() != null && !"".equals(nameId.getName())) {
            if (display.length() > 0)
                display += ", ";

            display = display + nameId.getName();
        }

        if (display.equals(""))
            display = "-1";

        return display;
    }

    public static String updateFilenameExtension(String origFilename,
                                                 String mimeType)
    {

        String outputFilename = origFilename;

        // Null and non-image types, plus image types without a case below such as image/bmp and
        // image/jp2, return the name unchanged.
        if (null != mimeType && mimeType.startsWith("image")) {

            StringBuilder newFilename = new StringBuilder(origFilename);
            String ext = null;

            if (InternalConstants.TIFF_MIME_TYPE.equals(mimeType)) {
                ext = InternalConstants.TIFF_EXTENSION;
            } else if (InternalConstants.JPEG_MIME_TYPE.equals(mimeType)) {
                ext = InternalConstants.JPEG_EXTENSION;
            } else if (InternalConstants.PNG_MIME_TYPE.equals(mimeType)) {
                ext = InternalConstants.PNG_EXTENSION;
            } else if (InternalConstants.GIF_MIME_TYPE.equals(mimeType)) {
                ext = InternalConstants.GIF_EXTENSION;
            }

            if (null != ext) {
                // A name without an extension gets the new one appended
                int extStart = newFilename.lastIndexOf(".");
                // Only the text from the last dot onward is replaced. With image/png, "a.b.tif"
                // becomes "a.b.png"; with image/tiff, "scan" becomes "scan.tif".
                if (extStart < 0)
                    extStart = newFilename.length();
                newFilename.replace(extStart,
                                    newFilename.length(), ext);

                outputFilename = newFilename.toString();

            }


        }

        return outputFilename;
    }


    public static String getFormatExtension(RenderOptions.OutputFormat format)
    {

        // Returns null for any format without a case; a null format makes the switch throw
        // NullPointerException.
        switch (format) {

        case TIFF:
            return InternalConstants.TIFF_EXTENSION;

        case JPEG:
            return InternalConstants.JPEG_EXTENSION;

        case PNG:
            return InternalConstants.PNG_EXTENSION;
        case GIF:
            return InternalConstants.GIF_EXTENSION;
        }

        return null;
    }

    public static String getFileFormatType(AbstractImage.Format format)
    {

        // Same rules as getFormatExtension: null for formats without a case, and
        // NullPointerException for a null format.
        switch (format) {

        case GIF:
            return InternalConstants.GIF_FILE_FORMAT;

        case TIFF:
            return InternalConstants.TIFF_FILE_FORMAT;

        case JPEG:
            return InternalConstants.JPEG_FILE_FORMAT;

        case PNG:
            return InternalConstants.PNG_FILE_FORMAT;
        }

        return null;
    }


    public static void pipeFiles(File in, File out) throws IOException {
        BufferedInputStream inStr =
            new BufferedInputStream(new FileInputStream(in));
        BufferedOutputStream outStr =
            new BufferedOutputStream(new FileOutputStream(out));
        // After copying, pipeStream closes the input and this finally block closes the output,
        // also when the copy fails.
        try {
            pipeStream(inStr, outStr);
        } finally {
            outStr.close();
        }
    }

    public static void pipeStream(InputStream in, OutputStream out) throws IOException {
        // Closes the input but only flushes the output, leaving the caller to close it.
        pipeStream(in, true, out, false);
    }

    private static void pipeStream(InputStream in, boolean closeIS, OutputStream out, boolean closeOS) throws
                                                                                                       IOException {
        // Copies in 8192-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int count = 0;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The nested finally makes sure the output is flushed, and closed when asked, even if
            // closing the input throws.
            try {
                if (closeIS && in != null) {
                    in.close();
                }
            } finally {
                out.flush();
                if (closeOS && out != null) {
                    out.close();
                }
            }
        }
    }

    public static boolean isDocumentAnImage(String mime)
    {

        boolean isAnImage = false;


        // mime must be non-null. Unlike updateFilenameExtension, this check needs the slash, so
        // "imagex" does not count as an image here.
        isAnImage = mime.startsWith("image/");

        return isAnImage;
    }

    public static boolean fileExists(String fileName)
    {
        File file = new File(fileName);
        // A zero-byte file counts as not existing and returns false.
        return file.exists() && 0 < file.length();
    }

    public static void deleteFile(String fileName)
    {
        File file = new File(fileName);
        // The boolean result of delete is ignored, so a failed delete or an absent file gives no
        // signal.
        file.delete();
    }
}
