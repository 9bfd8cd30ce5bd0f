/*
 * Checks two pieces of static OdsStatus state. The first is whether the MAPI layer opens for the
 * store path named by a system property. The second is how device connection changes reach
 * registered observers. tearDown clears the property and checks again, so later tests start with
 * the layer reported absent.
 */
package oms.ods.staus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oms.mapi.MapiOperator;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Test;

public class OdsStatusTest {

	@After
	public void tearDown() {
		System.clearProperty(MapiOperator.DIR_PROPERTY);
		OdsStatus.checkOutlook();
	}

	@Test
	public void checkOutlookFindsTheMapiLayerOnlyWhenItOpens() throws Exception {
		File dir = Files.createTempDirectory("odsoutlook").toFile();
		// A store path inside a new temporary folder is enough for the layer to open.
		System.setProperty(MapiOperator.DIR_PROPERTY, new File(dir, "store").getPath());
		OdsStatus.checkOutlook();
		assertTrue(OdsStatus.isOutlookInstalled());

		// A file where the store should be: the layer does not open.
		File file = new File(dir, "file");
		file.createNewFile();
		System.setProperty(MapiOperator.DIR_PROPERTY, file.getPath());
		OdsStatus.checkOutlook();
		assertFalse(OdsStatus.isOutlookInstalled());

		// With no store path set at all, the layer is reported absent.
		System.clearProperty(MapiOperator.DIR_PROPERTY);
		OdsStatus.checkOutlook();
		assertFalse(OdsStatus.isOutlookInstalled());
	}

	@Test
	public void observerFromUiThreadHearsThereOnceAndNotAfterUnregister() throws Exception {
		Display display = Display.getDefault();
		final List<Thread> heard = new ArrayList<Thread>();
		// kept records the thread it is called on; closed records null, so any call to it shows up
		// in the list.
		IDeviceConnectionObserver kept = new IDeviceConnectionObserver() {
			public void changed() {
				heard.add(Thread.currentThread());
			}
		};
		IDeviceConnectionObserver closed = new IDeviceConnectionObserver() {
			public void changed() {
				heard.add(null);
			}
		};
		OdsStatus.registerObserver(kept);
		OdsStatus.registerObserver(closed);
		// Sets the connection twice to the same value from a thread other than the UI thread; the
		// second call must not notify again.
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				OdsStatus.setDeviceConnected(true);
				OdsStatus.setDeviceConnected(true);
			}
		});
		watcher.start();
		watcher.join();
		// closed is unregistered before events are dispatched, so its queued notice must not be
		// delivered.
		OdsStatus.unregisterObserver(closed);
		// Runs every queued UI runnable, which delivers the notices posted from the watcher
		// thread.
		while (display.readAndDispatch()) {
		}
		OdsStatus.unregisterObserver(kept);
		// Set after both are unregistered, so nobody hears it; heard must hold exactly one call to
		// kept, on the display's thread.
		OdsStatus.setDeviceConnected(false);
		assertEquals(Arrays.asList(display.getThread()), heard);
	}
}
