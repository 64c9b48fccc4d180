package oracle.imaging;

/**
 * This class gives other packages access to package protected fields
 * of the imaging model classes
 */
public class ImagingPackageAccess {

	/*
	 * Getters and Setters
	 */
	public static long getNextFieldId(Application.Properties applicationProperties) {
		return applicationProperties.nextFieldId;
	}

	public static void setNextFieldId(Application.Properties applicationProperties,
			long value) {
		applicationProperties.nextFieldId = value;
	}

	public static long getDefinitionVersion(Definition definition) {
		return definition.version;
	}

	public static void setDefinitionVersion(Definition definition, long value) {
		definition.version = value;
	}

	public static SystemSecurity.SystemArea getSystemSecurityArea(
			SystemSecurity systemSecurity) {
		return systemSecurity.systemArea;
	}

	public static void setSystemSecurityArea(SystemSecurity systemSecurity,
			SystemSecurity.SystemArea value) {
		systemSecurity.systemArea = value;
	}
}
