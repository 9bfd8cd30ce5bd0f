package oms.ods.devinf;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oms.ods.obex.client.BaseObexClientImp;

/**
 * The connected phone's device info, read over OBEX from the phone's device info service, and
 * the listeners that hear of the phone coming and going.
 */
public class DeviceInfOperator {

	private static final String TAG = "DeviceInfOperator";

	/**
	 * The Target of the phone's device info service, and the object that holds the info: lines
	 * "manufacturer=", "model=" and "version=".
	 */
	public static final byte[] TARGET = "059d9826-cbdd-4c1e-a8d0-3f5af7df4e18".getBytes();

	public static final byte[] MIME = "text/plain".getBytes();

	public static final String DEVINF_NAME = "devinf.txt";

	private static DeviceInfOperator mInstance;

	/**
	 * Listeners in ascending order of the priority they registered with.
	 */
	private final List<IDeviceInfListener> mListeners = new ArrayList<IDeviceInfListener>();

	private final List<Integer> mPriorities = new ArrayList<Integer>();

	private volatile DevInfData mDevInfData;

	public static synchronized DeviceInfOperator instance() {
		if (mInstance == null) {
			mInstance = new DeviceInfOperator();
		}
		return mInstance;
	}

	/**
	 * Listeners with a lower priority hear first; equal ones in the order they registered.
	 */
	public synchronized void registerListener(int priority, IDeviceInfListener listener) {
		int index = 0;
		while (index < mPriorities.size() && mPriorities.get(index) <= priority) {
			index++;
		}
		mPriorities.add(index, priority);
		mListeners.add(index, listener);
	}

	public synchronized void unregisterListener(IDeviceInfListener listener) {
		int index = mListeners.indexOf(listener);
		if (index >= 0) {
			mListeners.remove(index);
			mPriorities.remove(index);
		}
	}

	/**
	 * The connected phone's device info; null while no phone is connected or it could not be
	 * read.
	 */
	public DevInfData getDevInfData() {
		return mDevInfData;
	}

	/**
	 * Reads the device info over a client connected to the device info service; null when the
	 * phone has none.
	 */
	public DevInfData readDevInf(BaseObexClientImp client) {
		byte[] data = client.sendGet(DEVINF_NAME, null);
		if (data == null) {
			return null;
		}
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			Log.e(TAG, e);
			return null;
		}
		return new DevInfData(properties.getProperty("manufacturer"),
				properties.getProperty("model"), properties.getProperty("version"));
	}

	/**
	 * The phone answered: listeners hear onConnected, then onGetDevInf when its info was read.
	 */
	public void notifyConnected(DevInfData devInfData) {
		mDevInfData = devInfData;
		for (IDeviceInfListener listener : listeners()) {
			listener.onConnected();
			if (devInfData != null) {
				listener.onGetDevInf(devInfData);
			}
		}
	}

	public void notifyDisconnect() {
		mDevInfData = null;
		for (IDeviceInfListener listener : listeners()) {
			listener.onDisconnect();
		}
	}

	private synchronized List<IDeviceInfListener> listeners() {
		return new ArrayList<IDeviceInfListener>(mListeners);
	}
}
