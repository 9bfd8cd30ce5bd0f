package oms.ods.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import oms.ods.OdsUtil;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.syncml.StorePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpDownloader against the update server stand-in, started as a process on the port that
 * bin/update.cfg names.
 */
public class HttpDownloaderTest {

	@ClassRule
	public static TemporaryFolder sTemp = new TemporaryFolder();

	private static Process sServer;

	/**
	 * Contains characters outside ASCII, so a decode with the US-ASCII default used in the child
	 * JVM would not give it back intact.
	 */
	private static final String DESCRIPTION = "Gr\u00f6\u00dfere Akkulaufzeit \u2013 \u65e5\u672c";

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = sTemp.newFolder("server");
		write(new File(dir, "acme/X1/firmware_1.2.supk"), 300000);
		Files.writeString(new File(dir, "acme/X1/firmware_1.2.supk.txt").toPath(), DESCRIPTION);
		// The suite installer sits under the vendor name OdsUtil reports, the same name GetODSInfo
		// is later asked with.
		write(new File(dir, OdsUtil.GetVendor() + "/ODS_9.1.exe"), 50000);
		StorePath.setUserDataPath("data_path=" + sTemp.newFolder("data"));
		// The script path and its folder and port arguments are passed to java; start returns once
		// port 3660 accepts a connection.
		sServer = PhoneStandInProcess.start(3660, "stubs/update-server/UpdateServer.java",
				dir.getPath(), "3660");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		PhoneStandInProcess.stop(sServer);
	}

	static void write(File f, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding Random with the size makes the content the same on every run for a given size.
		new Random(size).nextBytes(b);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	static String md5(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Builds the digest as two lowercase hex digits per byte (byte 0x0a becomes "0a") for
		// comparison with the server's MD5 text.
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void imageFoundOnlyWhenNewerAndDownloadsWhole() throws Exception {
		HttpDownloader hd = HttpDownloader.createDownloader();
		// Asking from 1.2, the newest version, finds nothing; asking from 1.1 offers the 1.2 image
		// with its 300000-byte size.
		assertEquals(0, hd.GetImageInfo("acme", "X1", "1.2").size());
		HttpDownloader.ResultItems items = hd.GetImageInfo("acme", "X1", "1.1");
		assertEquals(1, items.size());
		HttpDownloader.ResultItem item = items.get(0);
		assertEquals("1.2", item.version);
		assertEquals(300000, item.size);

		File f = new File(hd.getDefaultImageName(item));
		// Removes a file left by an earlier run, so the MD5 check covers this download.
		f.delete();
		assertTrue(hd.downloadImageItem(items.Vendor, items.Model, items.Version, item, null, null));
		assertEquals(item.MD5, md5(f));
	}

	@Test
	public void stoppedDownloadResumesWhereItStopped() throws Exception {
		final HttpDownloader hd = HttpDownloader.createDownloader();
		HttpDownloader.ResultItems items = hd.GetImageInfo("acme", "X1", "1.0");
		HttpDownloader.ResultItem item = items.get(0);
		File f = new File(sTemp.getRoot(), "part.supk");
		assertFalse(hd.downloadImageItem(items.Vendor, items.Model, items.Version, item,
				f.getPath(), new HttpDownloader.DownloadListener() {
					public void onWork(long downloadedSize, long totalSize) {
						// Calls stopDownload once more than 100000 bytes have arrived; the
						// download then returns false and leaves a partial file.
						if (downloadedSize > 100000) {
							hd.stopDownload();
						}
					}
				}));
		final long stopped = f.length();
		assertTrue(stopped > 100000 && stopped < 300000);

		// Holds -1 until the first progress call records the size already reached.
		final long[] first = { -1 };
		assertTrue(hd.downloadImageItem(items.Vendor, items.Model, items.Version, item,
				f.getPath(), new HttpDownloader.DownloadListener() {
					public void onWork(long downloadedSize, long totalSize) {
						if (first[0] < 0) {
							first[0] = downloadedSize;
						}
					}
				}));
		// The resumed download continues from the partial file: its first report is past stopped
		// and within 4096 bytes of it.
		assertTrue(first[0] > stopped && first[0] <= stopped + 4096);
		assertEquals(item.MD5, md5(f));
	}

	@Test
	public void suiteUpdateFoundWhenNewerAndDownloaded() throws Exception {
		HttpDownloader hd = HttpDownloader.createDownloader();
		String vendor = OdsUtil.GetVendor();
		// Asked with the program's own version, the server offers its 9.1 installer; asked from
		// 9.1 afterwards, it offers nothing.
		HttpDownloader.ResultItems items = hd.GetODSInfo(vendor, "", OdsUtil.getCurOdsVersion(),
				"ODS");
		assertEquals(1, items.size());
		HttpDownloader.ResultItem item = items.get(0);
		assertEquals("9.1", item.version);
		assertTrue(hd.downloadODSItem(vendor, "", items.Version, "ODS", item, null, null));
		assertEquals(item.MD5, md5(new File(hd.getDefaultODSName(item))));

		assertEquals(0, hd.GetODSInfo(vendor, "", "9.1", "ODS").size());
	}

	@Test
	public void everyItemOfTheListIsRead() {
		// Parses the XML text directly, without a server.
		HttpDownloader.ResultItems items = HttpDownloader.createDownloader().getResultItems(
				"<result><status>0</status><itemList><item><id>a</id></item><item><id>b</id>"
				+ "</item></itemList></result>");
		assertEquals(2, items.size());
		assertEquals("b", items.get(1).id);
	}

	@Test
	public void partFileIsDownloadedAnewWhenTheServerCannotResume() throws Exception {
		HttpDownloader hd = HttpDownloader.createDownloader();
		HttpDownloader.ResultItems items = hd.GetImageInfo("acme", "X1", "1.0");
		File f = new File(sTemp.getRoot(), "whole.supk");
		write(f, 1000);
		File noRange = new File(sTemp.getRoot(), "server/norange");
		noRange.createNewFile();
		try {
			assertTrue(hd.downloadImageItem(items.Vendor, items.Model, items.Version,
					items.get(0), f.getPath(), null));
		} finally {
			// Deleted in finally because the server, shared by the whole class, would otherwise
			// keep refusing ranges in later tests.
			noRange.delete();
		}
		assertEquals(items.get(0).MD5, md5(f));
	}

	/** Exits 0 when the server's text arrives whole; run by the test below. */
	public static void main(String[] args) {
		HttpDownloader.ResultItems items = HttpDownloader.createDownloader().GetImageInfo("acme",
				"X1", "1.1");
		// The exit status reports the match, since the parent only sees whether the child
		// succeeded.
		System.exit(DESCRIPTION.equals(items.get(0).descrription) ? 0 : 1);
	}

	@Test
	public void textArrivesWholeWhenTheDefaultCharsetIsNotUtf8() throws Exception {
		// file.encoding=US-ASCII gives the child a default charset other than UTF-8; the child
		// runs this class's main against the server that is still running.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "-Dfile.encoding=US-ASCII", "-Duser.home=" + sTemp.getRoot(), "-cp",
				System.getProperty("java.class.path"), getClass().getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}
}
