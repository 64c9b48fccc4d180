/*
 * Checks, as admin in process, that the AXF support service lists exactly the workflow connection
 * "Workflow" with its JNDI settings, and refuses an unknown connection id.
 */
package oracle.imaging.axf;

import static oracle.imaging.bpel.WorkflowHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;

import oracle.imaging.NameId;
import oracle.imaging.factory.InProcessServicesFactory;

import org.junit.jupiter.api.Test;

/**
 * The workflow connections and their JNDI properties as the AXF support service gives them.
 */
public class AxfSupportServiceTest
{
  @Test
  public void listsWorkflowConnectionsAndGivesTheirJndiProperties() throws Exception
  {
    // Made first so the list below contains it; workflow() creates it only once per run.
    NameId workflow = workflow();
    AxfSupportService service = ((InProcessServicesFactory)login("admin")).getAxfService();
    assertEquals(List.of("Workflow"), names(service.listBpelConnections()));

    Hashtable properties = service.getBpelJndiProperies(workflow);
    // These values come from the connection's bpel.provider detail and from the bpel.admin
    // credential key that WorkflowHost writes.
    assertEquals("weblogic.jndi.WLInitialContextFactory", properties.get(Context.INITIAL_CONTEXT_FACTORY));
    assertEquals("t3://127.0.0.1:7001", properties.get(Context.PROVIDER_URL));
    assertEquals("weblogic", properties.get(Context.SECURITY_PRINCIPAL));
    assertEquals("welcome1", properties.get(Context.SECURITY_CREDENTIALS));
    // An id with no connection behind it is refused with TCM-00026.
    assertEquals(List.of("TCM-00026"), codes(() -> service.getBpelJndiProperies(new NameId(999999L))));
  }
}
