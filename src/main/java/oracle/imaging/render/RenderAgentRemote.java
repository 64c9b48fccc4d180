package oracle.imaging.render;

import javax.ejb.Remote;

/**
 * This is the remote interface that defines the behavior of the service. It is
 * a stateless session bean that encapsulates the details of the underlying
 * transformation engine.
 *
 */

@Remote
public interface RenderAgentRemote extends RenderAgent {
}
