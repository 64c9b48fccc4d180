package oracle.imaging.render;

import javax.ejb.Local;

/**
 * The local interface for the RenderAgent stateless session bean. It's
 * the interface a RenderAgent user would program against.
 */
@Local
public interface RenderAgentLocal extends RenderAgent {

}
