/*
 * Exposes system-wide settings as typed getters and setters, all backed by one string-valued
 * preference store reached through a SystemManager. Each getter reads a named key through
 * loadValue. Numeric and boolean settings are then parsed with Integer.valueOf, Long.valueOf or
 * Boolean.valueOf, and fall back to a per-setting default when the key has no value. Setters check
 * ranges, file paths, a JNDI lookup or a stored credential first, and throw ImagingException with
 * a message ID and the rejected value. Only after those checks pass do they write the value's
 * string form back. List settings are kept as one semicolon-joined string, and uptime is measured
 * from when the instance was built.
 */
package oracle.imaging.config;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.common.ProductDetails;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.viewer.ViewerOptions;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.security.opss.CSFManager;
import oracle.imaging.system.SystemManager;
import oracle.imaging.viewer.cache.CacheManagerTimer;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Keeps no copy of any setting. Each getter asks the SystemManager afresh, and each setter writes
 * straight through it, so the load and save helpers below carry all store access.
 */
public class IpmSystemConfig implements IpmSystemConfigMBean
{
    // INSTANCE PROPERTIES -------------------------------------------------------------------------

    private Logger logger = Logger.getLogger("oracle.imaging.service");
    /**
     * The single store gateway, created in the constructor and used by every load and save.
     */
    private SystemManager manager = null;
    /**
     * Wall-clock milliseconds at construction, the zero point that getUptime subtracts from.
     */
    private long startTimeInMillis = 0;

    // CONSTRUCTORS --------------------------------------------------------------------------------

    public IpmSystemConfig()
    {
        super();
        // Uptime is counted from here, so it reflects the life of this instance, not of the
        // process.
        startTimeInMillis = System.currentTimeMillis();
        manager = new SystemManager();
    }

    // UTILITY METHODS -----------------------------------------------------------------------------

    private String loadValue(String key) throws ImagingException
    {
        // Returns whatever the store holds, which may be null for an unset key; the overloads
        // below decide on defaults.
        String sysVal = manager.getSystemPreference(key);
        logger.finer("Loaded config value " + key + "=" + sysVal);

        return (sysVal);
    }

    private String loadValue(String key, String defaultValue) throws ImagingException
    {
        // Only a null from the store selects the default; an empty stored string is returned as
        // is.
        String value = loadValue(key);
        if (value != null)
            return value;
        else
            return defaultValue;
    }

    private Long loadLongValue(String key) throws ImagingException
    {
        String rawVal = loadValue(key);

        // Long.valueOf throws NumberFormatException for non-numeric text such as "abc"; it is not
        // caught here, so it reaches the caller as an unchecked exception rather than an
        // ImagingException.
        if (rawVal != null)
            return Long.valueOf(rawVal);
        else
            return null;
    }

    private Long loadLongValue(String key, Long defaultValue) throws ImagingException
    {
        String rawVal = loadValue(key);

        if (rawVal != null)
            return Long.valueOf(rawVal);
        else
            return defaultValue;
    }

    private Integer loadIntValue(String key) throws ImagingException
    {
        String rawVal = loadValue(key);

        // Same parsing rule as the Long loaders: "25" gives 25, while text like "25x" throws
        // NumberFormatException.
        if (rawVal != null)
            return Integer.valueOf(rawVal);
        else
            return null;
    }

    private Integer loadIntValue(String key, Integer defaultValue) throws ImagingException
    {
        String rawVal = loadValue(key);

        if (rawVal != null)
            return Integer.valueOf(rawVal);
        else
            return defaultValue;
    }

    private Boolean loadBoolValue(String key) throws ImagingException
    {
        String rawVal = loadValue(key);

        // Boolean.valueOf yields true only for "true" in any letter case. Any other stored text,
        // such as "yes" or "1", reads as false rather than as the default.
        if (rawVal != null)
            return Boolean.valueOf(rawVal);
        else
            return null;
    }

    private Boolean loadBoolValue(String key, Boolean defaultValue) throws ImagingException
    {
        String rawVal = loadValue(key);

        // A default applies only when the key is unset; a stored "TRUE" still reads as true.
        if (rawVal != null)
            return Boolean.valueOf(rawVal);
        else
            return defaultValue;
    }

    private void saveValue(String key, String value) throws ImagingException
    {
        manager.setSystemPreference(key, value);
    }

    private void saveObject(String key, Object value) throws ImagingException
    {
        // Non-null values are stored via toString, so Integer 25 becomes "25" and Boolean.TRUE
        // becomes "true", which is exactly what the load methods parse back.
        if (value != null)
        {
            saveValue(key, value.toString());
        }
        else
        {
            // The typed local selects the String overload of saveValue. A bare null literal would
            // match the String, Long, Boolean and Integer overloads alike and would not compile.
            String nullString = null;
            saveValue(key, nullString);
        }
    }

    /**
     * These boxed overloads let setters pass Integer, Long or Boolean directly. A null argument
     * then reaches the store as a null string instead of failing in toString.
     */
    private void saveValue(String key, Long value) throws ImagingException
    {
        saveObject(key, value);
    }
    private void saveValue(String key, Boolean value) throws ImagingException
    {
        saveObject(key, value);
    }

    private void saveValue(String key, Integer value) throws ImagingException
    {
        saveObject(key, value);
    }

    // CONFIGURATION METHODS -----------------------------------------------------------------------

    @Override
    public String getIPMVersion()
    {
        // Taken from product details, not the preference store, so it has no setter.
        return ProductDetails.getInstance().getFullIpmVersion();
    }

    @Override
    public String getPolicyStoreProvider()
    {
        // Reports the security manager's active profile name, not a stored value.
        return IpmSecurityManager.getSecurityProfileDisplayName();
    }

    @Override
    public String getDefaultColorSet() throws ImagingException
    {
        // An unset color set reads as the empty string.
        return loadValue("UIDefaultColorSet", "");
    }

    @Override
    public void setDefaultColorSet(String name) throws ImagingException
    {
        saveValue("UIDefaultColorSet", name);
    }

    @Override
    public Integer getViewerPreferredDPI() throws ImagingException
    {
        Integer dpi = loadIntValue("UIViewerPreferredDPI", 96);
        // The default already covers an unset key, so this branch mainly catches stored zero or
        // negative values. A stored "-5", for example, returns 96 and also writes "96" back,
        // repairing the store on read.
        if (dpi == null || dpi <= 0)
        {
            // set the default as 96 dpi in case there is no default value
            // or default value is -ve
            dpi = 96;
            saveValue("UIViewerPreferredDPI", dpi.toString());
        }
        return dpi;
    }

    /**
     *  Find the exact supported dpi value which is closest to the newDPI specified as input
     *
     * @throws ImagingException
     */

    @Override
    public void setViewerPreferredDPI(Integer newDPI) throws ImagingException
    {
        // Note: If the method below throws exception, then this method will also throw the exception
        newDPI = OutputFormatSpec.getClosestSupportedDPIValue(newDPI);
        // The snapped value is what gets saved, not the caller's raw input. A null argument fails
        // on toString.
        saveValue("UIViewerPreferredDPI", newDPI.toString());
    }

    @Override
    public Integer getViewerMaximumDocuments() throws ImagingException
    {
        // Defaults to 25; the matching setter applies no range check.
        return loadIntValue("UIViewerMaximumDocuments", 25);
    }

    @Override
    public void setViewerMaximumDocuments(Integer maxDocs) throws ImagingException
    {
        // Calling toString directly means a null argument throws NullPointerException instead of
        // clearing the key.
        saveValue("UIViewerMaximumDocuments", maxDocs.toString());
    }

    @Override
    public Boolean getViewerUseAdvancedByDefault() throws ImagingException
    {
        return loadBoolValue("UIViewerUseAdvancedByDefault", false);
    }

    @Override
    public void setViewerAutoLaunchFileExtensions(String viewerAutoLaunchFileExtensions) throws ImagingException
    {
        // Stored as given; the content of the extension list is not checked.
        saveValue("ViewerAutoLaunchFileExtensions", viewerAutoLaunchFileExtensions);
    }

    @Override
    public String getViewerAutoLaunchFileExtensions() throws ImagingException
    {
        return loadValue("ViewerAutoLaunchFileExtensions", "");
    }

    @Override
    public void setViewerAutoLaunchAllExtensions(Boolean viewerAutoLaunchAllExtensions) throws ImagingException
    {
        // Uses the Boolean overload, so a null argument is stored as a null string rather than
        // throwing.
        saveValue("ViewerAutoLaunchAllExtensions", viewerAutoLaunchAllExtensions);
    }

    @Override
    public Boolean getViewerAutoLaunchAllExtensions() throws ImagingException
    {
        return loadBoolValue("ViewerAutoLaunchAllExtensions", false);
    }

    @Override
    public void setInputAgentSampleFileExtensions(String inputAgentSampleFileExtensions) throws ImagingException
    {
        saveValue("InputAgentSampleFileExtensions", inputAgentSampleFileExtensions);
    }

    @Override
    public String getInputAgentSampleFileExtensions() throws ImagingException
    {
        // Falls back to "text/plain" when unset.
        return loadValue("InputAgentSampleFileExtensions", "text/plain");
    }

    @Override
    public void setViewerUseAdvancedByDefault(Boolean useAdvancedAsDefaultViewerMode) throws ImagingException
    {
        // Calls toString directly, unlike setViewerAutoLaunchAllExtensions, so null fails here.
        saveValue("UIViewerUseAdvancedByDefault", useAdvancedAsDefaultViewerMode.toString());
    }

    @Override
    public Boolean getViewerDownloadLockDocument() throws ImagingException
    {
        // One of the few boolean settings that read as true when unset.
        return loadBoolValue("ViewerDownloadLockDocument", true);
    }

    @Override
    public void setViewerDownloadLockDocument(Boolean lockDocument) throws ImagingException
    {
        saveValue("ViewerDownloadLockDocument", lockDocument.toString());
    }

    @Override
    public Integer getMaxSearchResults() throws ImagingException
    {
        // Defaults to 100 results.
        return loadIntValue("UIMaxSearchResults", 100);
    }

    @Override
    public void setMaxSearchResults(Integer maxSearchResults) throws ImagingException
    {
        // Accepts 1 and up; 0 or a negative value throws TCM-05017 carrying that value. A null
        // argument throws NullPointerException on unboxing.
        if (maxSearchResults < 1)
            throw new ImagingException(Locale.getDefault(), "TCM-05017", new String[]{String.valueOf(maxSearchResults)});

        saveValue("UIMaxSearchResults", maxSearchResults.toString());
    }

    @Override
    public Boolean getLogDetailedTimes() throws ImagingException
    {
        return loadBoolValue("UILogDetailedTimes", false);
    }

    @Override
    public void setLogDetailedTimes(Boolean logTimes) throws ImagingException
    {
        saveValue("UILogDetailedTimes", logTimes.toString());
    }
    @Override
    public String getDefaultSecurityGroup() throws ImagingException
    {
        // Passing null as the default makes an unset group read as null, the same as the
        // one-argument loadValue.
        return loadValue("DefaultSecurityGroup", null);
    }

    @Override
    public void setDefaultSecurityGroup(String securityGroup) throws ImagingException
    {
        saveValue("DefaultSecurityGroup", securityGroup);
    }

    @Override
    public String getDefaultSecurityRole() throws ImagingException
    {
        return loadValue("DefaultSecurityRole", null);
    }

    @Override
    public void setDefaultSecurityRole(String securityRole) throws ImagingException
    {
        // An empty role is always accepted, so a role can be cleared in any security mode. A
        // non-empty role is accepted only in OPSS mode. A null role fails on isEmpty.
        if (!securityRole.isEmpty() && !IpmSecurityManager.isOPSSMode())
        {
            throw new ImagingException(Locale.getDefault(), "TCM-06023", new String[]{securityRole});
        }
        saveValue("DefaultSecurityRole", securityRole);
    }

    public long getWSDLCacheTimeout()
    {
        // A fixed value that is not read from the store and has no setter.
        return 60;
    }

    // HOTFOLDER AGENT
    @Override
    public String[] getInputDirectories() throws ImagingException
    {
        // INPUT AGENT SETTINGS
        String defaultValue = "IPM" + File.separator + "InputAgent" + File.separator + "Input" + ";";
        // The default is one relative directory followed by ';', matching the trailing separator
        // that setInputDirectories writes.
        String fullList = loadValue("InputAgentInputDirectories", defaultValue);

        // split drops trailing empty strings, so "a;b;" gives two entries. An empty stored string,
        // however, gives one empty entry; getCleanupFileExclusionList guards against that case and
        // this method does not.
        String[] paths = fullList.split(";");
        return paths;
    }

    @Override
    public void setInputDirectories(String[] directories) throws ImagingException
    {
        StringBuilder dirListing = new StringBuilder();
        // Each entry gets a trailing ';', so {"a","b"} is stored as "a;b;". An entry that itself
        // contains ';' reads back as two entries. An empty array stores "".
        for (String dir : directories)
        {
            dirListing.append(dir);
            dirListing.append(';');
        }
        saveValue("InputAgentInputDirectories", dirListing.toString());
    }

    /**
     * Validates the input directory name.  Throws an exception with message ID to the user
     * in case of invalid directory name.
     *
     * @param directory  input directory path string
     */
    private void validateInputDir(String directory) throws ImagingException
    {
        // Validate the input directory
        // (1) Directory name should not be Null or empty
        // (2) Directory name should be one of the configured input directories.
        //
        if(StringHelper.isNullOrEmpty(directory, true))
        {
            // The blank check comes first, so a null directory never reaches equalsIgnoreCase
            // below.
            throw new oracle.imaging.ImagingException(Locale.getDefault(),
                    "TCM-70031", new String[]{directory});
        }
        else
        {
            boolean foundDir = false;
            // Reads the configured list fresh from the store on each validation.
            String[] inputDirs = this.getInputDirectories();
            for (String dir : inputDirs)
            {
                // Matching ignores case, so "ipm/input" matches a stored "IPM/Input".
                if(directory.equalsIgnoreCase(dir))
                {
                    foundDir = true;
                    break;
                }
            }
            if(!foundDir)
            {
                throw new oracle.imaging.ImagingException(Locale.getDefault(),
                        "TCM-70032", new String[]{directory});
            }
        }
    }

    @Override
    public Integer getCheckInterval() throws ImagingException
    {
        // Defaults to 15.
        return loadIntValue("InputAgentCheckInterval", 15);
    }

    // Setter method for Check Interval for Input Agent, it is validated that it accepts only 1 to 60 range
    // It will set only if it is in the range
    @Override
    public void setCheckInterval(Integer intervalAmount) throws ImagingException
    {
        // Accepts 1 to 60 inclusive; for example 0 and 61 are rejected, with the value placed in
        // the message.
        if (intervalAmount < 1 || intervalAmount > 60)
            throw new ImagingException(Locale.getDefault(), "TCM-70016", new String[]{String.valueOf(intervalAmount)});
        saveValue("InputAgentCheckInterval", intervalAmount);
    }

    // CONFIGURATION - UTILITIES -------------------------------------------------------------------

    @Override
    public Integer getViewerMaxPages() throws ImagingException
    {
        // Defaults to 0 when unset.
        return loadIntValue("ViewerMaxPages", 0);
    }

    // Setter method for Viewer Max pages, it is validated that it accepts 0 or greater as value
    @Override
    public void setViewerMaxPages(Integer maxPagesLimit) throws ImagingException
    {
        // Zero is allowed; only negative values are rejected.
        if(maxPagesLimit < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-70035", new String[]{String.valueOf(maxPagesLimit)});
        }
        saveValue("ViewerMaxPages", maxPagesLimit);
    }

    @Override
    public Integer getCleanupExpireDays() throws ImagingException
    {
        // Defaults to 0, which the setter below accepts as its lower bound.
        return loadIntValue("InputAgentFileCleanupExpireDays", 0);
    }

    // Setter method for Cleanup of Input Files for Input Agent, it is validated that it accepts 0 to 60 range
    // It will set only if it is in the range
    @Override
    public void setCleanupExpireDays(Integer expireDays) throws ImagingException
    {
        // Accepts 0 to 60 inclusive.
        if(expireDays < 0 || expireDays > 60)
            throw new ImagingException(Locale.getDefault(), "TCM-70029", new String[]{String.valueOf(expireDays)});
        saveValue("InputAgentFileCleanupExpireDays", expireDays);
    }

    @Override
    public String[] getCleanupFileExclusionList() throws ImagingException
    {
        String fullList = loadValue("InputAgentCleanupFileExclusionList", "");

        // Without this check, split on "" would return one empty name instead of none.
        if (fullList.length() == 0)
        {
            return new String [] {};
        }

        String[] paths = fullList.split(";");
        return paths;
    }

    @Override
    public void setCleanupFileExclusionList(String[] fileNames) throws ImagingException
    {
        // Uses the same trailing-';' encoding as setInputDirectories, so the getter's split
        // restores the array.
        StringBuilder dirListing = new StringBuilder();
        for (String dir : fileNames)
        {
            dirListing.append(dir);
            dirListing.append(';');
        }
        saveValue("InputAgentCleanupFileExclusionList", dirListing.toString());
    }

    @Override
    public Boolean getCleanupInputFiles() throws ImagingException
    {
        return loadBoolValue("InputAgentCleanupInputFiles", false);
    }

    /**
     * Lets the caller choose the fallback for an unset key. Unlike the no-argument form, this
     * overload is not marked as an interface override.
     */
    public Boolean getCleanupInputFiles(Boolean defaultVal) throws ImagingException
    {
        return loadBoolValue("InputAgentCleanupInputFiles", defaultVal);
    }
    @Override
    public void setCleanupInputFiles(Boolean cleanupInputFiles) throws ImagingException
    {
        saveValue("InputAgentCleanupInputFiles", cleanupInputFiles.toString());
    }

    @Override
    public Boolean getDisableInputAgent() throws ImagingException
    {
        return loadBoolValue("DisableInputAgent", false);
    }

    @Override
    public void setDisableInputAgent(Boolean disableInputAgent) throws ImagingException
    {
        saveValue("DisableInputAgent", disableInputAgent.toString());
    }

    @Override
    public String getSampleDirectory() throws ImagingException
    {
        // The default path is built with File.separator, so it uses the host platform's separator.
        return loadValue("InputSampleDirectory", "IPM" + File.separator +
                "InputAgent" + File.separator + "Input" + File.separator + "Samples");
    }

    @Override
    public void setSampleDirectory(String sampleDir) throws ImagingException
    {
        saveValue("InputSampleDirectory", sampleDir);
    }

    @Override
    public Integer getInputAgentRetryCount() throws ImagingException
    {
        // Defaults to 3 retries.
        return loadIntValue("IARetryCount", 3);
    }

    @Override
    public void setInputAgentRetryCount(Integer count) throws ImagingException
    {
        // Accepts 0 to 100 inclusive.
        if (count < 0 || count > 100)
            throw new ImagingException(Locale.getDefault(), "TCM-70020", new String[]{String.valueOf(count)});
        saveValue("IARetryCount", count);
    }

    // CONFIGURATION - RENDER AGENT ----------------------------------------------------------------

    @Override
    public void setCacheLocation(String cacheLocation) throws ImagingException
    {
        // An empty string is stored without any check. Any other path must already exist on this
        // machine at call time, and it is not created here.
        if (!cacheLocation.isEmpty())
        {
            if (!new File(cacheLocation).exists())
            {
                throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[]{});
            }
        }

        saveValue("RenderCacheLocation", cacheLocation);
    }

    @Override
    public String getCacheLocation() throws ImagingException
    {
        return loadValue("RenderCacheLocation", "");
    }

    @Override
    public void setViewerCacheTimeout(Integer cacheTimeout) throws ImagingException
    {
        // Accepts 30000 through 1800000 inclusive; the getter's default of 300000 lies inside this
        // range.
        if (cacheTimeout < 30000 || cacheTimeout > 1800000)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-00046", new String[]{});
        }

        saveValue("ViewerCacheTimeout", cacheTimeout);
    }

    @Override
    public Integer getViewerCacheTimeout() throws ImagingException
    {
        return loadIntValue("ViewerCacheTimeout", 300000);
    }

    @Override
    public void setCacheAgeLimit(Integer cacheAgeLimit) throws ImagingException
    {
        // Accepts 1 or more; the getter defaults to 60.
        if (cacheAgeLimit < 1)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-00045", new String[]{});
        }

        saveValue("RenderCacheAgeLimit", cacheAgeLimit);
    }

    @Override
    public Integer getCacheAgeLimit() throws ImagingException
    {
        return loadIntValue("RenderCacheAgeLimit", 60);
    }

    @Override
    public void setJpegImageQuality(Integer jpegImageQuality) throws ImagingException
    {
        // Accepts 0 to 100 inclusive; the default of 100 is the top of the range.
        if (0 > jpegImageQuality || 100 < jpegImageQuality)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-07033", new String[]{});
        }

        saveValue("RenderJpegImageQuality", jpegImageQuality);
    }

    @Override
    public Integer getJpegImageQuality() throws ImagingException
    {
        return loadIntValue("RenderJpegImageQuality", 100);
    }

    @Override
    public void setGDFontPath(String gdFontPath) throws ImagingException
    {
        // Applies the same rule as setCacheLocation: empty passes, and any other path must already
        // exist.
        if (!gdFontPath.isEmpty() && !new File(gdFontPath).exists())
        {
            throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[]{});
        }

        saveValue("RenderGDFontPath", gdFontPath);
    }

    @Override
    public String getGDFontPath() throws ImagingException
    {
        return loadValue("RenderGDFontPath", "");
    }

    // METHODS - VIEWER CACHE ----------------------------------------------------------------------

    @Override
    public void setViewerCachePath(String cachePath) throws ImagingException
    {
        // verify cache manager timer is available
        try
        {
            // Before any path work, the cache manager timer must be found under this JNDI name. A
            // NamingException and a null result both raise TCM-07043, and nothing is saved.
            InitialContext ic = new InitialContext();
            CacheManagerTimer cacheManagerTimer = (CacheManagerTimer)ic.lookup("ejb.oracle.imaging.viewer.CacheManagerTimer#oracle.imaging.viewer.cache.CacheManagerTimer");

            if (cacheManagerTimer == null) throw new ImagingException(Locale.getDefault(), "TCM-07043", new String[]{});
        }
        catch (NamingException e)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-07043", new String[]{});
        }

        // A blank path skips directory creation and the write tests, and is stored as is.
        if (!StringHelper.isNullOrEmpty(cachePath))
        {
            // The result of mkdirs is not checked; a directory that could not be created fails the
            // canWrite test instead.
            try
            {
                // cache path exists?
                if (!new File(cachePath).exists())
                {
                    // create it
                    new File(cachePath).mkdirs();
                }

                // can file be written to?
                if (!new File(cachePath).canWrite() || (System.getProperty("os.name").contains("Windows") && !new File(cachePath+"\\text.txt").createNewFile()))
                {
                    // canWrite is checked on every platform. On Windows a probe file text.txt is
                    // also created, and createNewFile returns false if that file already exists,
                    // which leads here as well.
                    throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[]{});
                }
            }
            catch (Exception e)
            {
                // Catches everything from the try block, including the ImagingException just
                // thrown and any IO or security error from the file calls. All of them are
                // reported as TCM-07030.
                throw new ImagingException(Locale.getDefault(), "TCM-07030", new String[]{});
            }
        }

        if (new File(cachePath+"\\text.txt").exists())
        {
            // Removes the probe file left by the Windows write test so it does not stay in the
            // cache directory.
            new File(cachePath+"\\text.txt").delete();
        }

        saveValue("CachePath", cachePath);
    }

    @Override
    public String getViewerCachePath() throws ImagingException
    {
        // Has no default, so an unset path reads as null.
        return loadValue("CachePath");
    }

    @Override
    public void setViewerCacheDays(int cacheDays) throws ImagingException
    {
        // Accepts 0 to 2000 inclusive; the parameter is a primitive, so null cannot be passed.
        if (cacheDays < 0 || cacheDays > 2000)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-07041", new String[]{String.valueOf(cacheDays)});
        }

        saveValue("CacheDays", cacheDays);
    }

    @Override
    public int getViewerCacheDays() throws ImagingException
    {
        // The Integer result is unboxed to int. Because of the default of 30, it is never null
        // here.
        return loadIntValue("CacheDays", 30);
    }

    @Override
    public void setViewerCacheEnablePrecache(Boolean enabled) throws ImagingException
    {
        saveValue("CacheEnablePrecache", enabled);
    }

    @Override
    public Boolean getViewerCacheEnablePrecache() throws ImagingException
    {
        return loadBoolValue("CacheEnablePrecache", false);
    }

    @Override
    public void setViewerCacheEnableEncryption(Boolean enabled) throws ImagingException
    {
        // encryption needs the viewer cache credential in the credential store
        if (enabled)
        {
            // Enabling requires a password credential under this key and map in the credential
            // store; disabling skips the lookup entirely. A null argument throws
            // NullPointerException on unboxing.
            String csfKey = "viewer.cache";
            String csfMap = "oracle.imaging";
            PasswordCredential credential = CSFManager.getCSFCredential(csfKey, csfMap);
            // A missing credential raises TCM-07042 before the save, so the previously stored flag
            // stays in place.
            if (credential == null)
            {
                throw new ImagingException(Locale.getDefault(), "TCM-07042", new String[]{});
            }
        }

        saveValue("CacheEnableEncryption", enabled);
    }

    @Override
    public Boolean getViewerCacheEnableEncryption() throws ImagingException
    {
        return loadBoolValue("CacheEnableEncryption", false);
    }

    @Override
    public void setViewerCacheMaintainDimensions(Boolean maintain) throws ImagingException
    {
        saveValue("CacheMaintainDims", maintain);
    }

    @Override
    public Boolean getViewerCacheMaintainDimensions() throws ImagingException
    {
        return loadBoolValue("CacheMaintainDims", false);
    }

    //METHODS - REST SERVICE

    @Override
    public void setRequireBasicAuthSSL(Boolean value) throws ImagingException
    {
        // Calls toString directly, so a null argument throws.
        saveValue("RequireBasicAuthSSL", value.toString());
    }

    @Override
    public Boolean getRequireBasicAuthSSL() throws ImagingException
    {
        return loadBoolValue("RequireBasicAuthSSL", false);
    }

    @Override
    public void setDocumentFileTimeout(Integer timeout) throws ImagingException
    {
        // Zero is accepted and only negatives are rejected; the getter defaults to 2000000.
        if (timeout < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-02040", new String[]{String.valueOf(timeout)});
        }

        saveValue("DocumentFileTimeout", timeout);
    }

    @Override
    public void setSearchTimeout(Integer timeout) throws ImagingException
    {
        // Zero is accepted; the getter also defaults to 0.
        if (timeout < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-02041", new String[]{String.valueOf(timeout)});
        }

        saveValue("SearchTimeout", timeout);
    }

    @Override
    public Integer getSearchTimeout() throws ImagingException
    {
        return loadIntValue("SearchTimeout", 0);
    }

    @Override
    public Integer getDocumentFileTimeout() throws ImagingException
    {
        return loadIntValue("DocumentFileTimeout", 2000000);
    }

    @Override
    public String getUptime()
    {
        // For example, 3,723,456 ms since construction formats as "01:02:03".
        long elapsedTime = System.currentTimeMillis() - startTimeInMillis;

        return getElapsedTime(elapsedTime);
    }

    private String getElapsedTime(long elapsedTime)
    {
        // Builds the pattern "%02d", which pads each field to at least two digits.
        String format = String.format("%%0%dd", 2);
        // Integer division drops the leftover milliseconds before any field is computed.
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        // Hours are not wrapped at 24 and can grow past two digits: 90000 seconds gives
        // "25:00:00".
        String hours = String.format(format, elapsedTime / 3600);
        String time = hours + ":" + minutes + ":" + seconds;

        return time;
    }

    // TENANCY METHODS ------------------------------------------------------------------------------

    @Override
    public void setImagingTenantId(Long tenantId) throws ImagingException
    {
        // Uses the Long overload, so a null id is stored as a null string.
        saveValue("ImagingTenantId", tenantId);
    }

    @Override
    public Long getImagingTenantId() throws ImagingException
    {
        // Has no default, so it returns null until an id is stored. A non-numeric stored value
        // throws NumberFormatException.
        return loadLongValue("ImagingTenantId");
    }

    @Override
    public void setImagingTenantName(String tenantName) throws ImagingException
    {
        saveValue("ImagingTenantName", tenantName);
    }

    @Override
    public String getImagingTenantName() throws ImagingException
    {
        // Has no default; an unset name reads as null.
        return loadValue("ImagingTenantName");
    }

    // VIEWER CONFIG -------------------------------------------------------------------------------

    @Override
    public Boolean getViewerLaunchOnSingleHit() throws ImagingException
    {
        return loadBoolValue("UIViewerLaunchOnSingleHit", false);
    }

    @Override
    public void setViewerLaunchOnSingleHit(Boolean launch) throws ImagingException
    {
        saveValue("UIViewerLaunchOnSingleHit", launch.toString());
    }

    @Override
    public Integer getViewerInitialZoom() throws ImagingException
    {
        // The default is the zoom value mapped from the ordinal of the ZOOM_100 level.
        return loadIntValue("UIViewerInitialZoom", ViewerOptions.ZoomLevel.getZoomFromOrdinal(ViewerOptions.ZoomLevel.ZOOM_100.ordinal()));
    }

    @Override
    public void setViewerInitialZoom(Integer zoom) throws ImagingException
    {
        try
        {
            // Called only to validate the value. Any exception from the lookup, or from the save
            // beside it, is turned into TCM-05019 carrying the value.
            ViewerOptions.ZoomLevel.getZoomLevel(zoom);
            saveValue("UIViewerInitialZoom", zoom);
        }
        catch (Exception ex)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-05019",
                    new String[]{String.valueOf(zoom)});
        }

        saveValue("UIViewerInitialZoom", zoom);
    }

    @Override
    public Integer getViewerPropertiesPanelPlacement() throws ImagingException
    {
        // All three panel placement getters default to the ordinal of the LEFT position, so
        // placements are stored as ordinal numbers.
        return loadIntValue("UIViewerPropertiesPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
    }

    @Override
    public void setViewerPropertiesPanelPlacement(Integer placement) throws ImagingException
    {
        // Validation and the save are both handled by savePlacementValue.
        savePlacementValue("UIViewerPropertiesPanelPlacement", placement);
    }

    @Override
    public Integer getViewerStickyNotesPanelPlacement() throws ImagingException
    {
        return loadIntValue("UIViewerStickyNotesPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
    }

    @Override
    public void setViewerStickyNotesPanelPlacement(Integer placement) throws ImagingException
    {
        savePlacementValue("UIViewerStickyNotesPanelPlacement", placement);
    }

    @Override
    public Integer getViewerHistoryPanelPlacement() throws ImagingException
    {
        return loadIntValue("UIViewerHistoryPanelPlacement", ViewerOptions.PanelPosition.LEFT.ordinal());
    }

    @Override
    public void setViewerHistoryPanelPlacement(Integer placement) throws ImagingException
    {
        savePlacementValue("UIViewerHistoryPanelPlacement", placement);
    }

    @Override
    public Integer getViewerLeftPanelWidth() throws ImagingException
    {
        // Defaults to 285; the setter applies no range check.
        return loadIntValue("UIViewerLeftPanelWidth", 285);
    }

    @Override
    public void setViewerLeftPanelWidth(Integer width) throws ImagingException
    {
        saveValue("UIViewerLeftPanelWidth", width.toString());
    }

    @Override
    public Integer getViewerBottomPanelHeight() throws ImagingException
    {
        // Defaults to 160; the setter applies no range check.
        return loadIntValue("UIViewerBottomPanelHeight", 160);
    }

    @Override
    public void setViewerBottomPanelHeight(Integer height) throws ImagingException
    {
        saveValue("UIViewerBottomPanelHeight", height.toString());
    }

    @Override
    public Boolean getViewerCollapseLeftPanel() throws ImagingException
    {
        return loadBoolValue("UIViewerCollapseLeftPanel", false);
    }

    @Override
    public void setViewerCollapseLeftPanel(Boolean collapse) throws ImagingException
    {
        saveValue("UIViewerCollapseLeftPanel", collapse.toString());
    }

    @Override
    public Boolean getSupportingContentFields() throws ImagingException
    {
        return loadBoolValue("UISupportingContentField", false);
    }

    @Override
    public void setSupportingContentFields(Boolean show) throws ImagingException
    {
        saveValue("UISupportingContentField", show.toString());
    }

    @Override
    public Boolean getViewerCollapseBottomPanel() throws ImagingException
    {
        return loadBoolValue("UIViewerCollapseBottomPanel", false);
    }

    @Override
    public void setViewerCollapseBottomPanel(Boolean collapse) throws ImagingException
    {
        saveValue("UIViewerCollapseBottomPanel", collapse.toString());
    }

    private void savePlacementValue(String panel, Integer placement) throws ImagingException
    {
        try
        {
            // getPanelPosition is used only as a validator. Any exception, including one from the
            // save on the next line, becomes TCM-05018 with the rejected value.
            ViewerOptions.PanelPosition.getPanelPosition(placement);
            saveValue(panel, placement.toString());
        }
        catch (Exception ex)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-05018",
                    new String[]{String.valueOf(placement)});
        }
    }

    @Override
    public Boolean getOnlyCreatorCanModifyAnnotation() throws ImagingException
    {
        return loadBoolValue("UIViewerOnlyCreatorCanModifyAnnotation", false);
    }

    @Override
    public void setOnlyCreatorCanModifyAnnotation(Boolean onlyAutherCanModify) throws ImagingException
    {
        saveValue("UIViewerOnlyCreatorCanModifyAnnotation", onlyAutherCanModify.toString());
    }

    @Override
    public Boolean getViewVerifyJavaInstall() throws ImagingException
    {
        // Reads as true when unset.
        return loadBoolValue("ViewVerifyJavaInstall", true);
    }

    @Override
    public void setViewVerifyJavaInstall(Boolean viewVerifyJavaInstall) throws ImagingException
    {
        saveValue("ViewVerifyJavaInstall", viewVerifyJavaInstall.toString());
    }
    @Override
    public Boolean getWSILLessMode() throws ImagingException
    {
        return loadBoolValue("WSILLessMode", false);
    }

    @Override
    public void setWSILLessMode(Boolean getWSIL) throws ImagingException
    {
        saveValue("WSILLessMode", getWSIL.toString());
    }

    @Override
    public void setOITProcessTimeout(Long timeoutSeconds) throws ImagingException
    {
        // Zero is accepted and only negatives are rejected; the getter defaults to 1800.
        if (timeoutSeconds < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-07044", new String[]{String.valueOf(timeoutSeconds)});
        }

        saveValue("OITProcessTimeout", timeoutSeconds);
    }

    @Override
    public Long getOITProcessTimeout() throws ImagingException
    {
        return loadLongValue("OITProcessTimeout", 1800L);
    }

    @Override
    public Boolean getUseBindAwareHint() throws ImagingException
    {
        return loadBoolValue("UseBindAwareHint", false);
    }

    @Override
    public void setUseBindAwareHint(Boolean value) throws ImagingException
    {
        saveValue("UseBindAwareHint", value.toString());
    }

    @Override
    public Boolean getRevisionUpdateForMetadata() throws ImagingException
    {
        // Reads as true when unset.
        return loadBoolValue("RevisionUpdateForMetadata", true);
    }

    @Override
    public void setRevisionUpdateForMetadata(Boolean value) throws ImagingException
    {
        saveValue("RevisionUpdateForMetadata", value.toString());
    }

    @Override
    public String getIpmViewerFrameBustingWhiteList() throws ImagingException
    {
        // Has no default; an unset list reads as null.
        return loadValue("IpmViewerFrameBustingWhiteList");
    }

    @Override
    public void setIpmViewerFrameBustingWhiteList(String domain) throws ImagingException
    {
        // toString on a String returns the string itself, so its only effect is that a null domain
        // throws.
        saveValue("IpmViewerFrameBustingWhiteList", domain.toString());
    }

    @Override
    public int getWorkflowAgentSoaRetryCount() throws ImagingException
    {
        // Unboxed to int; the default of 3 keeps it non-null.
        return loadIntValue("WorkflowAgentSoaRetryCount", 3);
    }

    @Override
    public void setWorkflowAgentSoaRetryCount(int count) throws ImagingException
    {
        // Negative counts are rejected; there is no upper bound.
        if(count < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-04056", new String[]{String.valueOf(count)});
        }

        saveValue("WorkflowAgentSoaRetryCount", count);
    }

    @Override
    public int getInputAgentInputFileAgeSeconds() throws ImagingException
    {
        return loadIntValue("InputAgentInputFileAgeSeconds", 60);
    }

    @Override
    public void setInputAgentInputFileAgeSeconds(int count) throws ImagingException
    {
        // Negative ages are rejected with TCM-04057; there is no upper bound, and the getter
        // defaults to 60.
        if(count < 0)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-04057",
                    new String[]{String.valueOf(count)});
        }

        saveValue("InputAgentInputFileAgeSeconds", count);
    }

    @Override
    public int getUcmFileUploadMaxChunkSize() throws ImagingException
    {
        return loadIntValue("UcmFileUploadMaxChunkSize", 25000000);
    }

    @Override
    public void setUcmFileUploadMaxChunkSize(int size) throws ImagingException
    {
        // The minimum is 512000 inclusive, with no upper bound; the getter defaults to 25000000.
        if(size < 512000)
        {
            throw new ImagingException(Locale.getDefault(), "TCM-99010",
                    new String[]{String.valueOf(size)});
        }

        saveValue("UcmFileUploadMaxChunkSize", size);
    }

    @Override
    public String getIpmCustomLogoutURL() throws ImagingException
    {
        // An unset URL reads as the empty string.
        return loadValue("IpmCustomLogoutURL","");
    }

    @Override
    public void setIpmCustomLogoutURL(String url) throws ImagingException
    {
        saveValue("IpmCustomLogoutURL", url.toString());
    }

    public void setUpdatedDocCreationDateToDATETIME(Boolean updatedDocCreationDateToDATETIME) throws ImagingException
    {
        // Uses the Boolean overload, so null is stored as a null string. This method is not marked
        // as an interface override.
        saveValue("UpdatedDocCreationDateToDATETIME", updatedDocCreationDateToDATETIME);
    }

    public Boolean getUpdatedDocCreationDateToDATETIME() throws ImagingException
    {
        // Reads as false when unset.
        return loadBoolValue("UpdatedDocCreationDateToDATETIME", false);
    }
}
