package oracle.imaging.security.opss;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import oracle.imaging.BasePermissions;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.SystemSecurity;
import oracle.security.jps.ResourcePermission;

/**
 * Each constant holds three MessageFormat patterns for an OPSS resource or resource type; the
 * number of {n} placeholders in a pattern is the exact number of parameters its format method must
 * be given.
 */
public enum ResourceConstants
{
    SystemResourceType(
        "System", 
        "System Security", 
        "Oracle WebCenter Content: Imaging System Security Resource Type", 
        getSystemActions()),
    SystemResource(
        "{0}", 
        "{0} System Security", 
        "Oracle WebCenter Content: Imaging System Security for {0}"),
    DocumentResourceType(
        "Document", 
        "Document Security", 
        "Oracle WebCenter Content: Imaging Document Security Resource Type. Corresponds to IDCCS SecurityGroup Type.",
        getDocumentActions()),
    DocumentResource(
        "IPM_Document_{0}", 
        "Document \"{0}\" ({1})", 
        "Oracle WebCenter Content: Imaging Document Security for Application \"{0}\". (IDCCS {1} SecurityGroup)"),
    DefinitionResourceType(
        "{0}",
        "{0} Security", 
        "Oracle WebCenter Content: Imaging {0} Security Resource Type",
        getDefinitionActions()),
    DefinitionResource(
        "IPM_{0}_{1}", 
        "{0} \"{1}\" ", 
        "Oracle WebCenter Content: Imaging {0} Security for \"{1}\"");
    
    /**
     * Splitting on two greedy "anything then underscore" groups leaves the text after the last
     * such run at index 1, e.g. "IPM_Application_42" splits to ["", "42"].
     */
    private static final Pattern definitionNamePattern = Pattern.compile("(.*_){2}");
    /**
     * Index 1 is the part after the match; index 0 is whatever precedes it, which is empty when
     * the name starts with the prefix.
     */
    private static final int definitionNamePatternIndex = 1;
    
    /**
     * This delimiter is passed to OPSS when a resource type is created, so it must match the one
     * used by toActionsString and toActionsList.
     */
    static final String RESOURCE_ACTIONS_DELIMITER = ",";
    static final String RESOURCE_PERM_CLASS = ResourcePermission.class.getName();

    private final MessageFormat name;
    private final MessageFormat displayName;
    private final MessageFormat description;
    private final List<String> actions;
    
    ResourceConstants(
        final String name, final String displayName, final String description)
    {
        this(name, displayName, description, null);
    }
    
    ResourceConstants(
        final String name, final String displayName, final String description, final List<String> actions)
    {
        this.name = new MessageFormat(name);
        this.displayName = new MessageFormat(displayName);
        this.description = new MessageFormat(description);
        // Resource constants pass null here, so only the resource type constants carry actions.
        this.actions = actions;
    }
    
    /**
     * @return An immutable list of actions or null if none are defined.
     */
    public List<String> getActions()
    {
        return actions;
    }
    
    /**
     * Format the name using the given parameters.
     * 
     * @param parameters
     *            the parameters to insert in the formatted name
     * @return the formatted name
     * 
     * @throws IllegalArgumentException
     *             thrown if the number of parameters does not match what is
     *             defined for that name.
     */
    public String formatName(String... parameters)
    {
        return format(name, parameters);
    }
    
    /**
     * Format the display name using the given parameters.
     * 
     * @param parameters
     *            the parameters to insert in the formatted display name
     * @return the formatted display name
     * 
     * @throws IllegalArgumentException
     *             thrown if the number of parameters does not match what is
     *             defined for that display name.
     */
    public String formatDisplayName(final String... parameters)
    {
        return format(displayName, parameters);
    }
    
    /**
     * Format the description using the given parameters.
     * 
     * @param parameters
     *            the parameters to insert in the formatted description
     * @return the formatted description
     * 
     * @throws IllegalArgumentException
     *             thrown if the number of parameters does not match what is
     *             defined for that description.
     */
    public String formatDescription(final String... parameters)
    {
        return format(description, parameters);
    }
    
    /**
     * Formats the given {@link MessageFormat} using the given parameters.
     * 
     * @param mf
     *            Message format to format
     * @param parameters
     *            parameters for format
     * @return formatted message
     * @throws IllegalArgumentException
     *             if the number of parameters does not match what is defined
     *             for that format.
     */
    private String format(final MessageFormat mf, final String... parameters)
    {
        // getFormats() returns one entry per placeholder in the pattern, so "IPM_{0}_{1}" expects
        // exactly two parameters.
        int fcount = mf.getFormats().length;
        // A null varargs array counts as zero parameters, which only suits patterns with no
        // placeholders.
        int pcount = (parameters == null) ? 0 : parameters.length;
        if (fcount != pcount)
        {
            // throw IAE for format/parameters mismatch.
            // Unlike MessageFormat.format(), use the enum constant name and not
            // the MessageFormat pattern in the exception message.
            throw new IllegalArgumentException(
                this.name() + " expected " + fcount + " parameters, got " + pcount);
        }
        
        return mf.format(parameters);
    }

    /**
     * Get the actions for the System resource.
     * 
     * @return unmodifiable list of system actions
     */
    private static List<String> getSystemActions()
    {
        // Get the exposed permissions for system security
        List<BasePermissions.Permission> perms = SystemSecurity.getAvailablePermissions();
        ArrayList<String> list = new ArrayList<String>(perms.size());
        for (BasePermissions.Permission perm : perms)
            list.add(perm.getPropName());
        return Collections.unmodifiableList(list);
    }
    
    /**
     * Get the actions for a Definition Resource Type's Resource.
     * 
     * @return unmodifiable list of definition actions
     */
    private static List<String> getDefinitionActions()
    {
        List<String> list = new ArrayList<String>();
        for (BasePermissions.Permission permission : Definition.getAvailablePermissions())
        {
            list.add(permission.getPropName());
        }
        return Collections.unmodifiableList(list);
    }
    
    /**
     * Get the actions for the Document Resource Type.
     *  
     * @return unmodifiable list of document actions
     */
    private static List<String> getDocumentActions()
    {
        List<String> list = new ArrayList<String>();
        for (BasePermissions.Permission permission :  Document.getIpmManagedPermissions())
        {
            list.add(permission.getPropName());
        }
        return Collections.unmodifiableList(list);
    }
    
    /**
     * Return's the definition id from the definition resource name.
     * 
     * @param definitionName 
     *          Resource name for a Definition's resource
     * @return Definition ID
     */
    public static long getDefinitionId(final String definitionName)
    {
        // The resource name is assumed to end with the numeric id; any non-digit trailing text
        // makes Long.valueOf throw NumberFormatException, and a name without two underscores
        // throws ArrayIndexOutOfBoundsException.
        return Long.valueOf(definitionNamePattern.split(definitionName)[definitionNamePatternIndex]);
    }
}
