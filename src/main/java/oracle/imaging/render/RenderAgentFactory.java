/*
 * Supplies a RenderAgent in one of two ways, chosen by whether the session marks
 * XformedDocCacheLoader.getRenderAgent as a live run. A live run looks up the remote bean through
 * JNDI. Otherwise a RenderAgentBean is created by reflection and its init method is invoked
 * directly. Any failure surfaces as an unchecked RuntimeException.
 */
package oracle.imaging.render;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.pagecache.XformedDocCacheLoader;
import oracle.imaging.session.SessionContext;

public class RenderAgentFactory {
  protected static Logger logger = Logger.getLogger("oracle.imaging.service");

  public RenderAgentFactory() {
    super();
  }
  
  public static RenderAgent getInstance() {
    RenderAgent renderAgent = null;
    Object proxyObj = null;
    
    if (SessionContext.getSessionData().isLiveRun(XformedDocCacheLoader.class, "getRenderAgent")) {
      try {
        Context ctx = new InitialContext();
        proxyObj = ctx.lookup("bean-RenderAgent#oracle.imaging.render.RenderAgentRemote");
        ctx.close();
        
      } catch (NamingException e) {
        logger.log(Level.FINEST, "Naming exception", e);
        throw new RuntimeException("Failed to create RenderAgent", e);
      }
      
    } else {
      try {
        
        String className = "oracle.imaging.renderagent.RenderAgentBean";
        proxyObj = (Class.forName(className)).newInstance();
        // getDeclaredMethod finds init only if it is declared on that exact class, not inherited.
        Method postConstruct = proxyObj.getClass().getDeclaredMethod("init");

        postConstruct.invoke(proxyObj);

      } catch (Exception e) {
        throw new RuntimeException("Failed to create RenderAgent", e);
      }
    }

    // Throws ClassCastException if the obtained object does not implement RenderAgent.
    renderAgent = (RenderAgent)proxyObj;
    return renderAgent;
  }
  
}
