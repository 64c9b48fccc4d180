package oracle.imaging.axf;

import java.util.Hashtable;
import java.util.List;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.connection.BpelConnectionUtil;
import oracle.imaging.session.SessionData;

public class AxfSupportServiceImpl extends BaseServiceImpl implements AxfSupportService
{
    public AxfSupportServiceImpl()
    {
        super();
    }

    public AxfSupportServiceImpl(SessionData sessionData)
    {
        super(sessionData);
    }

    /**
     * Provides a list of all existing BPEL connections.
     *
     * @return a list of BPEL connections
     * @throws ImagingException
     */
    @Override
    public List<NameId> listBpelConnections() throws ImagingException
    {
        // The matching exitServiceOperation runs in the finally block, so the timing point is
        // closed even when the lookup throws.
        TimingLogPoint logPoint = enterServiceOperation("listBpelConnections");
        try
        {
            return BpelConnectionUtil.listConnections();
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Retrieves the Java Naming and Directory Interface (JNDI) properties
     * of the given BPEL connection.
     *
     * @param connNameId The NameId representation of the BPEL connection
     * @return The JNDI and other connectivity related information
     * @throws ImagingException
     */
    @Override
    public Hashtable getBpelJndiProperies(NameId connNameId) throws ImagingException
    {
        // The operation name given here matches the method's own spelling, so the timing log and
        // the interface use one name.
        TimingLogPoint logPoint = enterServiceOperation("getBpelJndiProperies");
        try
        {
            // A util instance is obtained per call for the given connection; the properties come
            // from that instance.
            BpelConnectionUtil util = BpelConnectionUtil.getInstance(connNameId);
            return util.getJndiProperties();
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }
}
