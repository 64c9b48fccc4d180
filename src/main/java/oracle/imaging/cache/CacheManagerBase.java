/*
 * Holds a region name and a logger shared with subclasses, and calls initializeRegions once, when
 * the class is first initialized.
 */
package oracle.imaging.cache;

import java.util.logging.Logger;

public class CacheManagerBase {
	
	//Common instances
	protected static String regionName = "Imaging";
    protected static Logger  logger = Logger.getLogger("oracle.imaging.service");

    
	static {
		initializeRegions();
	}	
	
	public static void initializeRegions() {
	}

}// class
