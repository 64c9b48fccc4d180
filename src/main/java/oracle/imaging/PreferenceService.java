package oracle.imaging;

/**
 * Reads and writes system and user preferences.
 */
public interface PreferenceService {
	/**
	 * System and user preferences are kept apart and are read and written by name.
	 */
	void setSystemPreference(String name, String value) throws ImagingException;

	String getSystemPreference(String name) throws ImagingException;

	void setUserPreference(String name, String value) throws ImagingException;

	String getUserPreference(String name) throws ImagingException;

	/** Sets the folders the input agent watches. */
	void setInputDirectories(String[] directories) throws ImagingException;

	/**
	 * The folders set through setInputDirectories.
	 */
	String[] getInputDirectories() throws ImagingException;
}
