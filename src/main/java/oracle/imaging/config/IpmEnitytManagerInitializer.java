package oracle.imaging.config;

import oracle.imaging.common.IpmEntityManager;

/** This is just a Wrapper to close the existing EntityManagerFactory
 *  of the IPMDB persistence unit.
 */
public class IpmEnitytManagerInitializer extends IpmEntityManager {
	/**
	 * Bound to the IPMDB persistence unit.
	 */
	public IpmEnitytManagerInitializer() {
		super(PersistenceUnit.IPMDB);
	}
	/**
	 * Makes the protected factory close reachable from outside, closing the IPMDB
	 * EntityManagerFactory.
	 */
	public void closeEmf() {
		super.closeEntityManagerFactory();
	}
}
