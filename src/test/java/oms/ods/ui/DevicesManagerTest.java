/*
 * Starts a phone process through PhoneStandInProcess with a device-info file, runs DevicesManager,
 * and checks that connecting and disconnecting reach both the OdsStatus observers and the
 * DeviceInfOperator listeners. The test pumps SWT display events while it waits for each status
 * change, and the finally block undoes every registration.
 */
package oms.ods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oms.ods.devinf.DevInfData;
import oms.ods.devinf.DeviceInfOperator;
import oms.ods.devinf.IDeviceInfListener;
import oms.ods.devinf.PhoneMessage;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.staus.IDeviceConnectionObserver;
import oms.ods.staus.OdsStatus;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class DevicesManagerTest {

	/**
	 * Synchronized, so listener calls on any thread can append while the test reads the list.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private int mChanges;

	private final IDeviceConnectionObserver mObserver = new IDeviceConnectionObserver() {
		public void changed() {
			mChanges++;
		}
	};

	private final IDeviceInfListener mListener = new IDeviceInfListener() {
		public void onConnected() {
			mEvents.add("connected");
		}

		public void onDisconnect() {
			mEvents.add("disconnect");
		}

		public void onGetDevInf(DevInfData data) {
			// Device information arrives as one entry, such as "Acme/A1/2.5" from the file written
			// below.
			mEvents.add(data.manufacturer + "/" + data.model + "/" + data.softwareVersion);
		}

		public void onMessage(List<PhoneMessage> msg) {
		}
	};

	/**
	 * Runs the UI thread's events until mChanges reaches count, for at most ten seconds.
	 */
	private void waitForChanges(Display display, int count) {
		long end = System.currentTimeMillis() + 10000;
		while (mChanges < count && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event is waiting, and the short sleep then
			// keeps the loop from spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		// Fails if ten seconds pass before the count is reached.
		assertEquals(count, mChanges);
	}

	@Test
	public void phoneComingAndGoingReachesStatusAndListeners() throws Exception {
		File dir = Files.createTempDirectory("odsphone").toFile();
		// manufacturer, model and version become the "Acme/A1/2.5" entry that the listener
		// records.
		Files.writeString(new File(dir, "devinf.txt").toPath(),
				"manufacturer=Acme\nmodel=A1\nversion=2.5\n");
		Display display = Display.getDefault();
		OdsStatus.registerObserver(mObserver);
		DeviceInfOperator.instance().registerListener(0, mListener);
		Process phone = PhoneStandInProcess.start(dir);
		try {
			DevicesManager.Init(false);
			// The first change is the connection; by then the connect event and the device
			// information have both reached the listener.
			waitForChanges(display, 1);
			assertTrue(OdsStatus.isDeviceConnected());
			assertEquals(Arrays.asList("connected", "Acme/A1/2.5"), mEvents);
			assertEquals("A1", DeviceInfOperator.instance().getDevInfData().model);

			// Stopping the process counts as a disconnect: the status goes false and the device
			// information is cleared.
			PhoneStandInProcess.stop(phone);
			waitForChanges(display, 2);
			assertFalse(OdsStatus.isDeviceConnected());
			assertEquals(Arrays.asList("connected", "Acme/A1/2.5", "disconnect"), mEvents);
			assertNull(DeviceInfOperator.instance().getDevInfData());
		} finally {
			DevicesManager.Uninit();
			// Stopping here as well ends the process when an assertion fails; on success this is
			// the second stop.
			PhoneStandInProcess.stop(phone);
			OdsStatus.unregisterObserver(mObserver);
			DeviceInfOperator.instance().unregisterListener(mListener);
		}
	}
}
