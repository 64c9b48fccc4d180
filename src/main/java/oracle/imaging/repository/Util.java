package oracle.imaging.repository;

import java.util.Locale;

import oracle.imaging.Volume;

/**
 * Helpers shared by the repository managers.
 */
public class Util
{
    private Util()
    {
    }

    /**
     * Describes a volume by its media and name, e.g. "File Media:SG" for the file volume
     * "Media:SG"; a volume of unknown media is described by its name alone.
     *
     * @param mediaType the media the volume stores on, or null when unknown
     * @param name the volume name
     * @param locale the locale of the description (the media names have no translations yet)
     * @return the description
     */
    public static String getVolumeDescription(Volume.MediaType mediaType, String name, Locale locale)
    {
        if (mediaType == null)
        {
            return name;
        }
        // ROOT keeps the lower-casing independent of the server locale; only the first letter is
        // raised again, so a constant named ABC reads "Abc".
        String media = mediaType.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(media.charAt(0)) + media.substring(1) + " " + name;
    }
}
