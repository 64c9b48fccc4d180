package oracle.imaging.common;

import java.security.Principal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.imaging.ImagingException;
import oracle.imaging.security.opss.IdentityManager;
import oracle.security.idm.IMException;
import oracle.security.idm.IdentityStore;
import oracle.security.idm.Role;
import oracle.security.idm.SearchResponse;
import oracle.security.idm.User;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.security.principal.WLSGroupImpl;
import weblogic.security.principal.WLSUserImpl;

/**
 * Signs in the caller of a web service request that the container did not authenticate, from
 * the WS-Security UsernameToken (user name and clear-text password) in the SOAP header.
 */
public class WSSecurityHandler {
    /**
     * WS-Security 1.0 namespace; tokens under any other namespace are not found.
     */
    private static final String WSSE_NS =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private WSSecurityHandler() {
    }

    /**
     * @return the Subject (user and group principals) of the user named in the UsernameToken,
     *         whose password the identity store accepted
     * @throws ImagingException TCM-00009 when the request has no usable token or the
     *         credentials are refused
     */
    public static Subject processHeader(MessageContext messageContext) throws ImagingException {
        String userName = null;
        String password = null;
        try {
            // A context that is not SOAP has no header and ends in TCM-00009.
            SOAPHeader header = messageContext instanceof SOAPMessageContext ?
                ((SOAPMessageContext)messageContext).getMessage().getSOAPHeader() : null;
            if (header != null) {
                NodeList tokens = header.getElementsByTagNameNS(WSSE_NS, "UsernameToken");
                if (tokens.getLength() > 0) {
                    // Only the first UsernameToken is read.
                    userName = childText((Element)tokens.item(0), "Username");
                    // The Password text goes to the store as it stands.
                    password = childText((Element)tokens.item(0), "Password");
                }
            }
        } catch (SOAPException e) {
            throw new ImagingException(Locale.getDefault(), e, "TCM-00009", new String[0]);
        }
        // Both must be present; empty strings still reach the identity store.
        if (userName == null || password == null)
            throw new ImagingException(Locale.getDefault(), "TCM-00009", new String[0]);

        try {
            IdentityStore store = IdentityManager.getInstance().getIdentityStore();
            // Throws IMException when the credentials are refused, which becomes TCM-00009.
            User user = store.authenticateUser(userName, password.toCharArray());
            Set<Principal> principals = new HashSet<Principal>();
            // The user principal carries the store's GUID as well as the name.
            principals.add(new WLSUserImpl(userName, user.getGUID()));
            SearchResponse groups = store.getRoleManager().getGrantedRoles(user.getPrincipal(), false);
            while (groups.hasNext())
                principals.add(new WLSGroupImpl(((Role)groups.next()).getName()));
            // Not read-only, with empty credential sets; the principals are all the caller gets.
            return new Subject(false, principals, new HashSet<Object>(), new HashSet<Object>());
        } catch (IMException e) {
            throw new ImagingException(Locale.getDefault(), e, "TCM-00009", new String[0]);
        }
    }

    private static String childText(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(WSSE_NS, localName);
        // Trims leading and trailing blanks from both user name and password.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
