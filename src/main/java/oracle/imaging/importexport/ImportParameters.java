package oracle.imaging.importexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.imaging.Application;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.security.opss.IdentityManager;

/**
 * How one definition of an export file is imported: the action (Add a new definition or Update
 * the existing one of the same name) and where its security, its document security, its
 * repository and its storage volumes come from. The last four only concern applications.
 */
public class ImportParameters
{
    /**
     * Both actions are matched ignoring case; any other text is refused.
     */
    public static final String ACTION_ADD = "Add";

    public static final String ACTION_UPDATE = "Update";

    /**
     * Where the storage volumes of an imported application come from.
     */
    public enum StorageOption
    {
        /** The lifecycle policy held by the application in the export file. */
        IMPORT,
        /** The lifecycle policy of the existing application is kept (only when it is updated). */
        EXISTING,
        /** Every storage stage and the supporting content are put on the volume given. */
        VOLUME;

        /**
         * @return the option named (ignoring case), IMPORT when none is named, null when the name
         *         is not an option
         */
        public static StorageOption parse(String option)
        {
            // With no option given, the file's lifecycle policy is imported. Returning null lets
            // validateParams report the text it was given.
            if (option == null || option.trim().length() == 0)
            {
                return IMPORT;
            }
            for (StorageOption value : values())
            {
                if (value.name().equalsIgnoreCase(option.trim()))
                {
                    return value;
                }
            }
            return null;
        }
    }

    private Class defClass;
    private String name;
    private String action;
    private String securityOption;
    private String securityMember;
    private String repository;
    private String docSecurityOption;
    private String docSecurityGroup;
    private String storageOption;
    private String storageVolume;
    private Definition existingDefinition;

    /**
     * The arguments are those of validateParams, which must have accepted them.
     */
    public ImportParameters(Class defClass, String name, String action, String securityOption,
                            String securityMember, String repository, String docSecurityOption,
                            String docSecurityGroup, String storageOption, String storageVolume,
                            Definition existingDefinition)
    {
        this.defClass = defClass;
        this.name = name;
        this.action = action;
        this.securityOption = securityOption;
        this.securityMember = securityMember;
        this.repository = repository;
        this.docSecurityOption = docSecurityOption;
        this.docSecurityGroup = docSecurityGroup;
        this.storageOption = storageOption;
        this.storageVolume = storageVolume;
        this.existingDefinition = existingDefinition;
    }

    public Class getDefinitionClass()
    {
        return defClass;
    }

    public String getName()
    {
        return name;
    }

    public String getAction()
    {
        return action;
    }

    /**
     * Checks the import parameters of one definition.
     *
     * @param defClass Application, Input or Search
     * @param existingDefinition the definition of that name in the system, or null
     * @param isFusionAppsMode in this mode the security options are EXISTING also when a
     *        definition is added (the definition is then created without checking that security)
     * @return null when the parameters are valid, else the message telling what is wrong
     */
    public static String validateParams(Class defClass, String name, String action, String securityOption,
                                        String securityMember, String repository, String docSecurityOption,
                                        String docSecurityGroup, String storageOption, String storageVolume,
                                        Definition existingDefinition, Locale locale, boolean isFusionAppsMode)
    {
        // The checks run in this order, and only the message of the first one that fails is
        // returned.
        if (isBlank(name))
        {
            return message(locale, "TCM-16010");
        }

        // A null action is neither, and is reported as "null".
        boolean add = ACTION_ADD.equalsIgnoreCase(action);
        if (!add && !ACTION_UPDATE.equalsIgnoreCase(action))
        {
            return message(locale, "TCM-16004", String.valueOf(action));
        }
        // Add needs the name to be free; Update needs the definition to exist.
        if (add && existingDefinition != null)
        {
            return message(locale, "TCM-16005", name);
        }
        if (!add && existingDefinition == null)
        {
            return message(locale, "TCM-16006", name);
        }

        ImportSecurityOption security = ImportSecurityOption.parse(securityOption);
        if (security == null)
        {
            return message(locale, "TCM-16007", securityOption, "securityOption");
        }
        if (security == ImportSecurityOption.EXISTING && add && !isFusionAppsMode)
        {
            return message(locale, "TCM-16008", "securityOption");
        }

        // The document security and storage options are checked only for applications; for inputs
        // and searches they are ignored, even when they cannot be parsed.
        if (Application.class.equals(defClass))
        {
            ImportSecurityOption docSecurity = ImportSecurityOption.parse(docSecurityOption);
            if (docSecurity == null)
            {
                return message(locale, "TCM-16007", docSecurityOption, "docSecurityOption");
            }
            if (docSecurity == ImportSecurityOption.EXISTING && add && !isFusionAppsMode)
            {
                return message(locale, "TCM-16008", "docSecurityOption");
            }
            // Document security needs a named group, whereas a blank security member falls back to
            // the importing user.
            if (docSecurity == ImportSecurityOption.MEMBER && isBlank(docSecurityGroup))
            {
                return message(locale, "TCM-16009", docSecurityOption, "docSecurityOption", "docSecurityGroup");
            }

            StorageOption storage = StorageOption.parse(storageOption);
            if (storage == null)
            {
                return message(locale, "TCM-16007", storageOption, "storageOption");
            }
            // This holds also in fusion apps mode, because apply reads the lifecycle policy of the
            // existing application.
            if (storage == StorageOption.EXISTING && add)
            {
                return message(locale, "TCM-16008", "storageOption");
            }
            if (storage == StorageOption.VOLUME && isBlank(storageVolume))
            {
                return message(locale, "TCM-16009", storageOption, "storageOption", "storageVolume");
            }
        }
        return null;
    }

    /**
     * Sets the sections these parameters decide on the definition read from the export file. A
     * section set to null is left out of the import, so that the existing one is kept.
     *
     * @param currentUser the user importing: the member given the permissions when the MEMBER
     *        option names none
     */
    void apply(Definition definition, SecurityMember currentUser) throws ImagingException
    {
        boolean isApplication = definition instanceof Application;

        // The switch throws NullPointerException when the option does not parse, so these
        // parameters must have passed validateParams.
        switch (ImportSecurityOption.parse(securityOption))
        {
            case EXISTING:
                // an application can only be created with its security, so a new one keeps the file's
                if (existingDefinition != null || !isApplication)
                {
                    definition.setSecurity(null);
                }
                break;
            case MEMBER:
                List<Definition.Security> security = new ArrayList<Definition.Security>();
                // The file's security is replaced by this one member.
                security.add(new Definition.Security(getMember(securityMember, currentUser), true));
                definition.setSecurity(security);
                break;
            default:
                break;
        }

        // The remaining options only concern applications.
        if (!isApplication)
        {
            return;
        }
        Application application = (Application)definition;

        // the repository of an existing application cannot change
        if (existingDefinition == null && !isBlank(repository) && application.getProperties() != null)
        {
            application.getProperties().setRepository(new NameId(repository));
        }

        switch (ImportSecurityOption.parse(docSecurityOption))
        {
            case EXISTING:
                // Unlike the security above, document security is left out also for a new
                // application.
                application.setDocumentSecurity(null);
                break;
            case MEMBER:
                List<Application.DocumentSecurity> docSecurity = new ArrayList<Application.DocumentSecurity>();
                docSecurity.add(new Application.DocumentSecurity(
                    IdentityManager.getInstance().getGroupMemberByName(docSecurityGroup), true));
                application.setDocumentSecurity(docSecurity);
                break;
            default:
                break;
        }

        // This switch, too, needs a parsable option.
        switch (StorageOption.parse(storageOption))
        {
            case EXISTING:
                // The existing definition is taken to be an Application; validateParams refuses
                // EXISTING when a definition is added.
                application.setLifecyclePolicy(((Application)existingDefinition).getLifecyclePolicy());
                break;
            case VOLUME:
                Application.LifecyclePolicy policy = application.getLifecyclePolicy();
                // Without a policy in the file, VOLUME changes nothing. Without storage stages,
                // only the supporting content volume is set.
                if (policy != null)
                {
                    if (policy.getStoragePolicy() != null)
                    {
                        for (Application.StorageStage stage : policy.getStoragePolicy())
                        {
                            stage.setVolume(storageVolume);
                        }
                    }
                    policy.setSupportingContentVolume(storageVolume);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The member named, a user or else a group; the current user when none is named.
     */
    private static SecurityMember getMember(String memberName, SecurityMember currentUser) throws ImagingException
    {
        if (isBlank(memberName))
        {
            return currentUser;
        }
        IdentityManager identityManager = IdentityManager.getInstance();
        // A user of that name wins over a group of the same name.
        if (identityManager.findUserMembers(memberName).size() > 0)
        {
            return identityManager.getUserMemberByName(memberName);
        }
        return identityManager.getGroupMemberByName(memberName);
    }

    private static boolean isBlank(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    private static String message(Locale locale, String code, String... args)
    {
        // The exception is only used to build the localized text; it is never thrown.
        return new ImagingException(locale, code, args).getMessage();
    }
}
