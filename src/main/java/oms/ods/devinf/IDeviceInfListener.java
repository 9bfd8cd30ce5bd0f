package oms.ods.devinf;

import java.util.List;

/**
 * Hears of the phone through DeviceInfOperator. The calls come from the device watcher's thread.
 */
public interface IDeviceInfListener {

	/**
	 * The phone answered.
	 */
	void onConnected();

	/**
	 * The phone went away.
	 */
	void onDisconnect();

	/**
	 * The connected phone's device info, read just after onConnected.
	 */
	void onGetDevInf(DevInfData devInfData);

	void onMessage(List<PhoneMessage> msg);
}
