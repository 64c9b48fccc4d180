/*
 * Looks up the input and ticket agents by JNDI name and casts each to its interface. A
 * NamingException from either lookup is rethrown as an ImagingException that carries the session
 * user's locale and a message code specific to that agent.
 */
package oracle.imaging.common;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.ImagingException;
import oracle.imaging.input.inputagent.InputAgent;
import oracle.imaging.session.SessionContext;
import oracle.imaging.urlticket.ticketagent.TicketAgent;

public class AgentUtils {
    public AgentUtils() {
        super();
    }
    /*
     * Get the input agent.
     */
        public static InputAgent loadInputAgent() throws ImagingException {
            try {
                // Only NamingException is caught, so if the name is bound to an object of another
                // type, the cast throws ClassCastException rather than ImagingException.
                InputAgent proxyObj =
                    (InputAgent)loadJndiObject("ejb.InputAgent#oracle.imaging.input.inputagent.InputAgent");
                return proxyObj;
            } catch (NamingException e) {
                // Each agent has its own message code, so callers can tell which lookup failed; no
                // substitution values are passed.
                throw new ImagingException(SessionContext.getUserLocale(), e,
                                                          "TCM-04047", new String[] {});
            }
        }

    /*
     * Get the ticket agent.
     */
        public static TicketAgent loadTicketAgent() throws ImagingException {
            try {
                TicketAgent proxyObj =
                    (TicketAgent)loadJndiObject("ejb.TicketAgent#oracle.imaging.urlticket.ticketagent.TicketAgent");
                return proxyObj;
            } catch (NamingException e) {
                throw new ImagingException(SessionContext.getUserLocale(), e,
                                                          "TCM-14007", new String[] {});
            }
         }

    private static Object loadJndiObject(String jndiName) throws NamingException {
        // A new default InitialContext is built on every call, and nothing is cached between
        // lookups.
        InitialContext ctx = new InitialContext();
        Object proxyObj = ctx.lookup(jndiName);
        return proxyObj;
      }
}
