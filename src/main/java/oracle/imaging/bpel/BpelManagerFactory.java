package oracle.imaging.bpel;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.RepositoryManagerFactory;

/**
 * Provides connection level support for the integration between Oracle WebCenter Capture and
 * Oracle BPEL PM by creating the BpelManager for a Workflow connection.
 */
public class BpelManagerFactory {

	/**
	 * One shared ConnectionService is used for every lookup, with system view enabled for
	 * RepositoryManagerFactory.
	 */
	private static ConnectionServiceImpl connectionService = new ConnectionServiceImpl();

	static {
		connectionService.enableSystemView(RepositoryManagerFactory.class);
	}

	/**
	 * Gets an instance of the BpelManager based on the provided Workflow Connection.
	 *
	 * @param connectionNameId The Workflow connection.
	 * @return An instance of the BpelManager providing BPEL specific services with respect to the provided Workflow Connection.
	 * @throws oracle.imaging.ImagingException
	 */
	public static BpelManager getInstance(NameId connectionNameId) throws ImagingException {
		// History and security sections are not loaded because the BpelManager does not need them.
		Connection.SectionSet sections =
			Connection.SectionSet.allExcept(new Connection.SectionFlag[] { Connection.SectionFlag.HISTORY,
																		   Connection.SectionFlag.SECURITY });
		Connection connection = connectionService.getConnection(connectionNameId, sections);
		if (connection != null) {
			return getInstance(connection);
		}
		// Returns null for an unknown connection instead of throwing.
		return null;
	} 

	/**
	 * Gets an instance of the BpelManager based on the provided Workflow Connection.
	 *
	 * @param connection The Workflow connection.
	 * @return An instance of the BpelManager providing BPEL specific services with respect to the provided Workflow Connection.
	 * @throws oracle.imaging.ImagingException
	 */
	public static BpelManager getInstance(Connection connection) throws ImagingException {

		// Throws IllegalArgumentException for any connection that is not of type WORKFLOW.
		if (connection.getProperties().getType() != Connection.ConnectionType.WORKFLOW) {
			throw new IllegalArgumentException("Not a Workflow connection");
		}
		BpelManager manager = null; 
		/* BpelManager is used only if BPEL optional parameters are not provided.
		 *  Else FilePathBpelManager will be used
		 */		
		if (connection.getDetails().containsKey(BpelManager.CONNECTION_BPEL_WSDLPATH_KEY) ||
			connection.getDetails().containsKey(BpelManager.CONNECTION_BPEL_WSILPATH_KEY)) {
			manager = new FilePathBpelManager(connection);
		} else {
			manager = new BpelManager(connection);
		}

		return manager;
	}
}
