// Stand-in for the application server's web service security policy feature.
package weblogic.wsee.jws.jaxws.owsm;

import javax.xml.ws.WebServiceFeature;

/**
 * Names the client security policy (e.g. "oracle/wss_username_token_client_policy") to attach to a
 * JAX-WS client. No policy engine runs here, so the feature is accepted and has no effect.
 */
public class SecurityPolicyFeature extends WebServiceFeature
{
  public static final String ID = "weblogic.wsee.jws.jaxws.owsm.SecurityPolicyFeature";

  public SecurityPolicyFeature(String policyUri)
  {
    this.enabled = true;
  }

  public String getID()
  {
    return ID;
  }
}
