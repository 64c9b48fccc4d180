package oracle.imaging.bpel;

/**
 * Container for mapping an operation from a WSDL service.
 */
public class BpelOperation {
	private String operationName;
	private String description;
	private String serviceName;
	private String compositeDn;
	private String serviceWsdl;

	/**
	 * The composite DN and WSDL URL are copied from the service when this object is created; later
	 * changes to the service are not reflected.
	 */
	public BpelOperation(BpelComposite.Service service, String operationName) {
		// The description starts as null until setDescription is called.
		this.operationName = operationName;
		serviceName = service.getName();
		serviceWsdl = service.getWsdlUrl();
		compositeDn = service.getCompositeDn();
	}

	public String getCompositeDn() {
		return compositeDn;
	}

	public String getServiceWsdl() {
		return serviceWsdl;
	}

	/**
	 * Gives the logical name for this operation.
	 *
	 * @return the logical name for this operation.
	 */
	public String getName() {
		return operationName;
	}

	/**
	 * Gives the logical name for the target service.
	 *
	 * @return the logical name for the target service.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Sets the description for this operation.
	 *
	 * @param description the description for this operation.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Provides a description for this operation.
	 *
	 * @return the description for this operation.
	 */
	public String getDescription() {
		return description;
	}
}
