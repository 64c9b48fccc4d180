/*
 * Implements the discovery service by wrapping each call in
 * enterServiceOperation/exitServiceOperation timing and delegating the real work. Composite
 * lookups go to the BpelManager that BpelManagerFactory returns for a Connection or a connection
 * NameId. Operation and payload lookups go to a fresh GetOperationsImpl, and document injection to
 * a fresh InjectImpl.
 */
package oracle.imaging.bpel;

import java.util.List;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionData;

public class BpelDiscoveryServiceImpl extends BaseServiceImpl
  implements BpelDiscoveryService {

  /**
   * Both constructors set this up the same way, with the system view enabled for
   * RepositoryManagerFactory.
   */
  private ConnectionServiceImpl      connectionService;

  public BpelDiscoveryServiceImpl() {
    super();
    
    this.connectionService = new ConnectionServiceImpl();
    this.connectionService.enableSystemView(RepositoryManagerFactory.class);
  }

  public BpelDiscoveryServiceImpl(SessionData sessionData) {
    super(sessionData);
    this.connectionService = new ConnectionServiceImpl();
    this.connectionService.enableSystemView(RepositoryManagerFactory.class);
  }

  @Override
  public List<BpelComposite> getComposites(Connection connection)
                         throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getComposites");
    try {
      // This overload resolves the manager from a Connection object; the one below resolves it
      // from the connection's NameId.
      BpelManager bpelManager = BpelManagerFactory.getInstance(connection);

      return bpelManager.getComposites();
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public List<BpelComposite> getComposites(NameId connectionNameId) throws ImagingException{
    TimingLogPoint logPoint = enterServiceOperation("getComposites");
    try{
      BpelManager bpelManager = BpelManagerFactory.getInstance(connectionNameId);

      return bpelManager.getComposites();
    }finally{
      exitServiceOperation(logPoint);
    }

  }

  @Override
  public boolean definitionExists(NameId connectionNameId) throws ImagingException{
    TimingLogPoint logPoint = enterServiceOperation("definitionExists");
    boolean exists = false;
    try{
      // Existence is judged only by getInstance returning without an exception, and the returned
      // manager is discarded. If getInstance throws an ImagingException, it propagates to the
      // caller instead of producing false.
      BpelManagerFactory.getInstance(connectionNameId);
      exists = true;
    }finally{
      exitServiceOperation(logPoint);
    }
    // Only reached when getInstance returned normally, so every normal return from this method is
    // true.
    return exists;
  }

  
  @Override
  public List<BpelOperation> getOperations(BpelComposite.Service service)
         throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getOperations");
    try {
      // A new helper is built for each call, so no state is carried between operation or payload
      // requests.
      GetOperationsImpl getImpl = new GetOperationsImpl();
      return getImpl.getOperations(service);
    } finally{
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public List<BpelPayloadItem> getPayloadDefinition(BpelOperation bpelOperation)
         throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("getPayloadDefinition");
    try {
      GetOperationsImpl getImpl = new GetOperationsImpl();
      return getImpl.getPayloadDefinition(bpelOperation);
    } finally{
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public void injectDocument(String docId) throws ImagingException {
    TimingLogPoint logPoint = enterServiceOperation("injectDocument");
    try {
      // The document ID is passed through unchanged; any ImagingException from the injection
      // propagates after the timing exit runs.
      InjectImpl injectImpl = new InjectImpl();
      injectImpl.injectDocument(docId);
    } finally {
      exitServiceOperation(logPoint);
    }
  }
}
