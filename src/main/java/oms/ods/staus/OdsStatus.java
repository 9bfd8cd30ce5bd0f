package oms.ods.staus;

import java.util.LinkedHashMap;
import java.util.Map;

import oms.mapi.MapiOperator;

import org.eclipse.swt.widgets.Display;

/**
 * Whether the phone is connected (kept by DevicesManager) and whether Outlook is installed
 * (checkOutlook).
 */
public class OdsStatus {

	private static volatile boolean mDeviceConnected = false;

	private static volatile boolean mOutlookInstalled = false;

	/**
	 * Each observer with the display of the thread that registered it, or null off the UI thread.
	 */
	private static final Map<IDeviceConnectionObserver, Display> mObservers = new LinkedHashMap<IDeviceConnectionObserver, Display>();

	public static boolean isDeviceConnected() {
		return mDeviceConnected;
	}

	/**
	 * Observers hear a change only. One registered on a UI thread hears it on that thread, later,
	 * and not once it is unregistered.
	 */
	public static void setDeviceConnected(boolean connected) {
		if (mDeviceConnected == connected) {
			return;
		}
		mDeviceConnected = connected;
		Map<IDeviceConnectionObserver, Display> observers;
		synchronized (mObservers) {
			observers = new LinkedHashMap<IDeviceConnectionObserver, Display>(mObservers);
		}
		for (final Map.Entry<IDeviceConnectionObserver, Display> item : observers.entrySet()) {
			Display display = item.getValue();
			if (display == null) {
				item.getKey().changed();
			} else if (!display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						boolean registered;
						synchronized (mObservers) {
							registered = mObservers.containsKey(item.getKey());
						}
						if (registered) {
							item.getKey().changed();
						}
					}
				});
			}
		}
	}

	public static void registerObserver(IDeviceConnectionObserver observer) {
		synchronized (mObservers) {
			mObservers.put(observer, Display.getCurrent());
		}
	}

	public static void unregisterObserver(IDeviceConnectionObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	/**
	 * Outlook counts as installed when the MAPI layer opens.
	 */
	public static void checkOutlook() {
		MapiOperator operator = new MapiOperator();
		mOutlookInstalled = operator.init();
		operator.release();
	}

	public static boolean isOutlookInstalled() {
		return mOutlookInstalled;
	}
}
