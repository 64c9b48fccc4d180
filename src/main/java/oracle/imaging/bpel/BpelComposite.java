/*
 * Serializable value object for a deployed composite, built by splitting its DN string into a name
 * and revision. It carries an optional list of nested Service entries, each holding a service
 * name, a WSDL URL and the DN of its composite. toString prints the composite on one line and each
 * service on its own line.
 */
package oracle.imaging.bpel;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BpelComposite implements Serializable {
  static final long serialVersionUID = 1L;

  private String compositeDn;
  private String compositeName;
  private String revision;
  private String compositeLabel;
  /**
   * Null until setServices is called; toString checks for null before looping.
   */
  private List<Service> services = null;
  private boolean active;
  /**
   * Both greedy groups push the split to the last '/' and the last '!'. For example,
   * "a/default/Invoice!1.0" yields name "Invoice" and revision "1.0", and "x/a!b!2" yields name
   * "a!b" and revision "2".
   */
  private static Pattern compositeDNpattern = Pattern.compile(".*/((.*)!(.*))");
  
  public BpelComposite(String stringDN, boolean active) {
    this.compositeDn = stringDN;
    this.active = active;

    Matcher matcher = compositeDNpattern.matcher(compositeDn);
    if (matcher.matches()) {
      // matches() requires the whole input to match, and group 0 is the whole match, so the label
      // always equals the full DN, e.g. "default/Invoice!1.0".
      this.compositeLabel = matcher.group(0);
      this.compositeName = matcher.group(2);
      this.revision = matcher.group(3);
    } else {
      // A DN with no '/' or no '!' does not match, and construction fails with the DN as the
      // exception message.
      throw new IllegalArgumentException(stringDN);
    }
  }

  public List<Service> getServices() {
    return services;
  }

  public void setServices(List<Service> operations) {
    this.services = operations;
  }

  public String getCompositeDn() {
    return compositeDn;
  }

  public String getName() {
    return compositeName;
  }

  public String getRevision() {
    return revision;
  }

  public boolean isActive() {
    return active;
  }
  
  public String getCompositeLabel() {
    return compositeLabel;
  }

  @Override
  public String toString(){
    String lineEnd = System.getProperty("line.separator");
    String itemSep = ", ";
    
    StringBuilder sb = new StringBuilder();
    sb.append("BpelComposite");
    sb.append(lineEnd);
    sb.append(" Composite DN: ");
    sb.append(compositeDn);
    sb.append(itemSep);
    sb.append("Name: ");
    sb.append(compositeName);
    sb.append(itemSep);
    sb.append("Label: ");
    sb.append(compositeLabel);
    sb.append(itemSep);
    sb.append("Revision: ");
    sb.append(revision);

    if (getServices() != null) {
      for (Service service : getServices()) {

        sb.append(lineEnd);
        sb.append(" Service: ");
        sb.append(service.getName());
        sb.append(itemSep);
        sb.append("WSDL: ");
        sb.append(service.getWsdlUrl());      
      }
    }
    return sb.toString();
  }

  
  /**
   * Static nested class, so instances are serialized without a reference to any enclosing
   * BpelComposite.
   */
  public static class Service implements Serializable {
    static final long serialVersionUID = 1L;

    private String serviceName = null;
    private String serviceWsdl = null;
    private String compositeDn = null;
    
    public Service(String compositeDn, String serviceName, String serviceWsdl) {
      this.serviceName = serviceName;
      this.serviceWsdl = serviceWsdl;
      this.compositeDn = compositeDn;
    }

    public String getName() {
      return serviceName;
    }

    public String getWsdlUrl() {
      return serviceWsdl;
    }

    public String getCompositeDn() {
      return compositeDn;
    }
  }
}
