package oms.ods.devinf;

/**
 * What the connected phone says of itself: who made it, its model and its software version.
 */
public class DevInfData {

	public final String manufacturer;
	public final String model;
	public final String softwareVersion;

	public DevInfData(String manufacturer, String model, String softwareVersion) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.softwareVersion = softwareVersion;
	}
}
