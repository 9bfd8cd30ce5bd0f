package oms.ods.ui;

import android.util.Log;

import oms.ods.devinf.DevInfData;
import oms.ods.devinf.DeviceInfOperator;
import oms.ods.obex.client.BaseObexClientImp;
import oms.ods.staus.OdsStatus;

/**
 * Watches whether the phone answers at 127.0.0.1:3650: each check connects to its device info
 * service. When the phone comes, its device info is read and DeviceInfOperator's listeners hear
 * of it; when it goes, they hear the disconnect notice. OdsStatus follows each change.
 */
public class DevicesManager {

	private static final String TAG = "DevicesManager";

	public static final String HOST = "127.0.0.1";

	public static final int PORT = 3650;

	private static final int CHECK_INTERVAL = 1000;

	private static Thread mWatcher;

	/**
	 * Starts the watcher. With checkNow the first check runs before this returns, so the phone's
	 * state is known at once.
	 */
	public static synchronized void Init(boolean checkNow) {
		if (mWatcher != null) {
			return;
		}
		if (checkNow) {
			check();
		}
		mWatcher = new Thread(new Runnable() {
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						Thread.sleep(CHECK_INTERVAL);
						check();
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "watcher stopped");
				}
			}
		}, TAG);
		mWatcher.setDaemon(true);
		mWatcher.start();
	}

	/**
	 * Stops the watcher; a phone that was connected counts as gone.
	 */
	public static synchronized void Uninit() {
		if (mWatcher != null) {
			mWatcher.interrupt();
			try {
				mWatcher.join();
			} catch (InterruptedException e) {
				Log.d(TAG, e);
			}
			mWatcher = null;
		}
		update(false, null);
	}

	private static void check() {
		BaseObexClientImp client = new BaseObexClientImp(DeviceInfOperator.TARGET,
				DeviceInfOperator.MIME);
		boolean answered = client.connect(HOST, PORT);
		try {
			if (answered && !OdsStatus.isDeviceConnected()) {
				update(true, DeviceInfOperator.instance().readDevInf(client));
			} else if (!answered) {
				update(false, null);
			}
		} finally {
			client.disconnect();
		}
	}

	/**
	 * Device info first, so that an observer of OdsStatus finds it when it hears.
	 */
	private static void update(boolean connected, DevInfData devInfData) {
		if (connected == OdsStatus.isDeviceConnected()) {
			return;
		}
		if (connected) {
			DeviceInfOperator.instance().notifyConnected(devInfData);
		} else {
			DeviceInfOperator.instance().notifyDisconnect();
		}
		OdsStatus.setDeviceConnected(connected);
	}
}
