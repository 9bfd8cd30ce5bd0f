package oms.ods.staus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oms.mapi.MapiOperator;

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
		System.setProperty(MapiOperator.DIR_PROPERTY, new File(dir, "store").getPath());
		OdsStatus.checkOutlook();
		assertTrue(OdsStatus.isOutlookInstalled());

		// A file where the store should be: the layer does not open.
		File file = new File(dir, "file");
		file.createNewFile();
		System.setProperty(MapiOperator.DIR_PROPERTY, file.getPath());
		OdsStatus.checkOutlook();
		assertFalse(OdsStatus.isOutlookInstalled());

		System.clearProperty(MapiOperator.DIR_PROPERTY);
		OdsStatus.checkOutlook();
		assertFalse(OdsStatus.isOutlookInstalled());
	}
}
