/*
 * Holds pin pad connection settings: a link type, a device name or a destination address and port,
 * the PUP version, a buffer size, two timeouts and a request version string. Every constructor
 * chains into the int constructor, which sets the request version to "1.0" and checks the link
 * code. The no-argument form defaults to Bluetooth. Setters change values afterwards without any
 * checks.
 */
package es.lorlavan.paysys.Operative.DTO;

import es.lorlavan.paysys.PUP.RedCLSPupUtils;

public class RedCLSConfigurationPinPadData {

	/**
	 * These are the link codes the int constructor accepts. IPINPAD_CONNECTION evaluates to 3, one
	 * past WIFI_CONNECTION.
	 */
	public static final int BLUETOOTH_CONNECTION = 0;
	public static final int USB_CONNECTION = 1;
	public static final int WIFI_CONNECTION = 2;
	public static final int IPINPAD_CONNECTION = WIFI_CONNECTION + 1;
	public static final int NOT_ESPEFICIED_CONNECTION = -1;

	private int physicalConnection = NOT_ESPEFICIED_CONNECTION;
	private String name = null;
	private int pupVersion = RedCLSPupUtils.PUPv14;
	private int sizeBufferPinPad = 1024;
	private int timeOutUser = 60000;
	private int timeOutMsg = 40000;
	private String addrDestination = null;
	private int destPort = 0;
	private String petitionVersion = null;

	public RedCLSConfigurationPinPadData() {
		this(BLUETOOTH_CONNECTION);
	}

	public RedCLSConfigurationPinPadData(int physicalConnection) {
		super();
		this.petitionVersion = "1.0";
		// Any code outside 0 to 3 falls back to NOT_ESPEFICIED_CONNECTION, so new
		// RedCLSConfigurationPinPadData(5) stores -1 rather than 5.
		if (physicalConnection != BLUETOOTH_CONNECTION && physicalConnection != USB_CONNECTION && physicalConnection != RedCLSConfigurationPinPadData.IPINPAD_CONNECTION && physicalConnection != RedCLSConfigurationPinPadData.WIFI_CONNECTION) {
			
			this.physicalConnection = NOT_ESPEFICIED_CONNECTION;
		} else {
			this.physicalConnection = physicalConnection;
		}
	}

	public RedCLSConfigurationPinPadData(int physicalConnection, String name) {
		this(physicalConnection);
		if (name != null) {
			this.name = name;
		} else {
			this.name = null;
		}
	}

	/**
	 * Address and port are stored as given, with no range check on destPort.
	 */
	public RedCLSConfigurationPinPadData(int physicalConnection, String addrDestination, int destPort) {
		this(physicalConnection);
		this.setAddrDestination(addrDestination);
		this.setDestPort(destPort);
	}

	/**
	 * Starts from the Bluetooth default and then only sets the name.
	 */
	public RedCLSConfigurationPinPadData(String name) {
		this();
		this.name = name;
	}

	public String getAddrDestination() {
		return addrDestination;
	}

	public int getDestPort() {
		return destPort;
	}

	public String getName() {
		return name;
	}

	public String getPetitionVersion() {
		return petitionVersion;
	}

	public int getPhysicalConnection() {
		return physicalConnection;
	}

	public int getPupVersion() {
		return pupVersion;
	}

	/**
	 * Reverses the decimal digits of pupVersion: 123 builds 3, then 32, then 321 and returns 321.
	 * Trailing zeros vanish, so 120 gives 21. Zero or negative versions skip the loop and return
	 * 0.
	 */
	public int getReversePupVersion() {

		int number = pupVersion;
		int reverse = 0;

		while (number > 0) {
			int remainder = number % 10;
			reverse = (reverse * 10) + remainder;
			number = number / 10;
		}

		return reverse;
	}

	public int getSizeBufferPinPad() {
		return sizeBufferPinPad;
	}

	public int getTimeOutMsg() {
		return timeOutMsg;
	}

	public int getTimeOutUser() {
		return timeOutUser;
	}

	public void setAddrDestination(String addrDestination) {
		this.addrDestination = addrDestination;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public void setPetitionVersion(String petitionVersion) {
		this.petitionVersion = petitionVersion;
	}

	public void setPupVersion(int pupVersion) {
		this.pupVersion = pupVersion;
	}

	public void setSizeBufferPinPad(int sizeBufferPinPad) {
		this.sizeBufferPinPad = sizeBufferPinPad;
	}

	public void setTimeOutMsg(int timeOutMsg) {
		this.timeOutMsg = timeOutMsg;
	}

	public void setTimeOutUser(int timeOutUser) {
		this.timeOutUser = timeOutUser;
	}

	@Override
	public String toString() {
		return "RedCLSConfigurationPinPadData{" +
				"physicalConnection=" + physicalConnection +
				", name='" + name + '\'' +
				", pupVersion=" + pupVersion +
				", sizeBufferPinPad=" + sizeBufferPinPad +
				", timeOutUser=" + timeOutUser +
				", timeOutMsg=" + timeOutMsg +
				", addrDestination='" + addrDestination + '\'' +
				", destPort=" + destPort +
				", petitionVersion='" + petitionVersion + '\'' +
				'}';
	}
}
