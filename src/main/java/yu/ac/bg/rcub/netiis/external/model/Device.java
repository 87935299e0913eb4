/*
 * A Device is a Node copy plus serial number, model and IP address; the copy shares the source
 * node's properties map and children set.
 */
package yu.ac.bg.rcub.netiis.external.model;

public class Device extends Node {

	private final String serialNo;
	private final String model;
	private final String ipAddress;

	public Device(String serialNo, String model, String ipAddress, Node node) {
		super(node);
		this.serialNo = serialNo;
		this.model = model;
		this.ipAddress = ipAddress;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public String getModel() {
		return model;
	}

	public String getIpAddress() {
		return ipAddress;
	}

}
