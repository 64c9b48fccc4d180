package oracle.imaging.importexport;

/**
 * Where the security (or document security) of an imported definition comes from.
 */
public enum ImportSecurityOption
{
    /** The security held by the definition in the export file. */
    IMPORT,
    /** The security of the existing definition is kept (only when it is updated). */
    EXISTING,
    /** One member (user or group, a group for document security) gets every permission. */
    MEMBER;

    /**
     * @return the option named (ignoring case), IMPORT when none is named, null when the name is
     *         not an option
     */
    public static ImportSecurityOption parse(String option)
    {
        if (option == null || option.trim().length() == 0)
        {
            // With no option given, the file's security is imported.
            return IMPORT;
        }
        for (ImportSecurityOption value : values())
        {
            // The text is trimmed and matched ignoring case: " member " gives MEMBER.
            if (value.name().equalsIgnoreCase(option.trim()))
            {
                return value;
            }
        }
        // Returning null rather than throwing lets validateParams report the text it was given.
        return null;
    }
}
