package oracle.imaging.security.opss;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.security.SecurityProfile;
import oracle.imaging.security.SystemSecurityProvider;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreType;

/**
 * Provides the primary entry points into the WLS/OPSS flavor of security.
 */
public class OpssSecurityProfile implements SecurityProfile{

	private static final String PROFILE_NAME = "OPSS"; 
	private final IpmLogger logger = IpmLogger.getSecurityLogger(this);
	/**
	 * Cached after the first successful lookup and never cleared here, so a store found once stays
	 * in use for the life of this profile object.
	 */
	private PolicyStore       _policyStore;

    public OpssSecurityProfile() {
        super();
    }

    /**
	 * Identifies this profile.
	 */
	@Override
	public String getProfileName() {
		return PROFILE_NAME;
	}

    /**
     * Provides a more detailed identifier for the profile.
     */
    @Override
    public String getDisplayName() {
        // Calls getType(), which may try the policy store lookup; when no store is available the
        // name ends in "(null)".
        return PROFILE_NAME + " (" + getType() + ")";
    }

    /**
	 * Indicates whether this profile is available at runtime.
	 */
	@Override
	public boolean isAvailable() {
		return ensurePolicyStore();
	}

	/**
	 * Information method for clients: the policy store type name.
	 */
	@Override
	public String getType() {
		// Returns null rather than throwing when no store can be obtained.
		if (ensurePolicyStore()) {
			return _policyStore.getPolicyStoreType().name();
		}
		return null;
	}	

	/**
	 * Signal the providers to reset any cached data and get 
	 * ready for the policy changes in progress.
	 */
	@Override
	public void reset() {
		// Each reset drops its provider's singleton, so the next getInstance() builds a fresh one
		// with empty caches.
		OpssDefinitionSecurityProvider.reset();
		OpssDocumentSecurityProvider.reset();
		OpssSystemSecurityProvider.reset();
	}
	
	/**
	 * Implementation of the SecurityProfile interface.
	 * Returns the security provider implementation suitable
	 * for this implementation.
	 */
	@Override
	public DefinitionSecurityProvider getDefinitionSecurityProvider() {
		return OpssDefinitionSecurityProvider.getInstance();
	}

	/**
	 * Implementation of the SecurityProfile interface.
	 * Returns the security provider implementation suitable
	 * for this implementation.
	 */
	@Override
	public DocumentSecurityProvider getDocumentSecurityProvider() {
		return OpssDocumentSecurityProvider.getInstance();
	}

	/**
	 * Implementation of the SecurityProfile interface.
	 * Returns the security provider implementation suitable
	 * for this implementation.
	 */
	@Override
	public SystemSecurityProvider getSystemSecurityProvider() {
		return OpssSystemSecurityProvider.getInstance();
	}

	/**
	 * Lazily looks up the policy store and reports whether one is held. Any failure is logged and
	 * swallowed, so callers only ever see false, never an exception.
	 */
	private boolean ensurePolicyStore() {
		LogPoint logPoint = logger.entering(getClass(), "ensurePolicyStore");
		try {
			// Once a store is held, no further lookups or type checks are done.
			if (_policyStore == null) { 
			    JpsContextFactory  ctxFactory = JpsContextFactory.getContextFactory();
			    JpsContext ctx = ctxFactory.getContext();
			    if (ctx != null) {
			    	_policyStore = ctx.getServiceInstance(PolicyStore.class);
			    } else {
			    	logger.fine(logPoint, "JpsContext not available");
			    }	      			  
				// Drop the store if its type doesn't match this profile's flavor inside a JEE container
				if (_policyStore != null && getClass().equals(OpssXMLSecurityProfile.class) != _policyStore.getPolicyStoreType().equals(PolicyStoreType.XML)
						&& IdentityManager.getInstance().inJEEContainer()) {
					// A mismatch is only enforced inside a JEE container; outside one, either
					// store type is accepted by either profile.
					_policyStore = null;
					logger.warning("An OPSS Policy Store has not been configured!");
				}
			}
		} catch (Throwable e) {
			logger.fine(logPoint, "Could not get JpsContext: " + e.getMessage());
			ExceptionHandler.logAndIgnoreException(e);
	    } finally {
	    	logger.exiting(logPoint);
	    }
		// A null result is not cached, so the lookup is retried on the next call.
		return _policyStore != null;
	}
}
