/*
 * Common base for the internal security providers: each instance binds to the IPMDB persistence
 * unit through IpmEntityManager and keeps a security logger and an IdentityManager. The enter and
 * exit helpers wrap the logger's entering and exiting calls, so the LogPoint returned by
 * enterRepositoryOperation must be passed back to one of the exitRepositoryOperation overloads,
 * with or without a result to log.
 */
package oracle.imaging.security.internal;

import oracle.imaging.ImagingException;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.opss.IdentityManager;

abstract class InternalBaseSecurityProvider extends IpmEntityManager
{
    /**
     * IPM Logger
     */
    protected final IpmLogger logger;
    protected final IdentityManager identityManager;

    protected InternalBaseSecurityProvider()
    {
        super( IpmEntityManager.PersistenceUnit.IPMDB );
        this.logger = IpmLogger.getSecurityLogger(this);
        this.identityManager = IdentityManager.getInstance();
    }
        
    protected LogPoint enterRepositoryOperation( String operationName ) throws ImagingException
    {
        LogPoint logPoint = logger.entering( this.getClass(), operationName);
        return logPoint;
    }
    
    protected void exitRepositoryOperation( LogPoint logPoint ) throws ImagingException
    {
        logger.exiting( logPoint );
    }
    
    protected void exitRepositoryOperation( LogPoint logPoint, Object result ) throws ImagingException
    {
        logger.exiting( logPoint, result );
    }

}
