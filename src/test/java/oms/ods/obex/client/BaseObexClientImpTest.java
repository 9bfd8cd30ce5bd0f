package oms.ods.obex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseObexClientImpTest {

	/**
	 * Made only of ASCII characters, so getBytes gives the same bytes under any ASCII-compatible
	 * default charset.
	 */
	private static final byte[] SUPK_TARGET = "c422fcd3-ea5c-414c-83ed-cde2deb824d6".getBytes();

	private static File mDir;
	private static Process mPhone;

	@BeforeClass
	public static void startPhone() throws Exception {
		mDir = Files.createTempDirectory("odsphone").toFile();
		mPhone = PhoneStandInProcess.start(mDir);
	}

	@AfterClass
	public static void stopPhone() throws Exception {
		PhoneStandInProcess.stop(mPhone);
	}

	private static byte[] content(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes the data the same for a given size on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void putLandsWholeWithProgressPerPacket() throws Exception {
		byte[] data = content(40000);
		final List<long[]> work = new ArrayList<long[]>();
		BaseObexClientImp client = new BaseObexClientImp(SUPK_TARGET, "application/zip".getBytes());
		assertTrue(client.connect("127.0.0.1", 3650));
		assertTrue(client.sendPut("a.supk", "supk", new ByteArrayInputStream(data),
				new BaseObexClientImp.WorkListener() {
					// current is the number of bytes sent so far, total the stream length and len
					// the packet just sent, as the loop below checks.
					public void onWork(long current, long total, long len) {
						work.add(new long[] { current, total, len });
					}
				}));
		client.disconnect();

		assertArrayEquals(data, Files.readAllBytes(new File(mDir, "a.supk").toPath()));
		// 40000 bytes need more than one packet, so progress is reported several times.
		assertTrue(work.size() > 1);
		long sum = 0;
		for (long[] item : work) {
			sum += item[2];
			// At each call the running sum of len equals current; at the end it equals the data
			// length.
			assertEquals(sum, item[0]);
			assertEquals(data.length, item[1]);
		}
		assertEquals(data.length, sum);
	}

	@Test
	public void interruptedPutStopsAndLandsNothing() throws Exception {
		final BaseObexClientImp client = new BaseObexClientImp(SUPK_TARGET, null);
		assertTrue(client.connect("127.0.0.1", 3650));
		final int[] packets = { 0 };
		assertFalse(client.sendPut("b.supk", "supk", new ByteArrayInputStream(content(60000)),
				new BaseObexClientImp.WorkListener() {
					public void onWork(long current, long total, long len) {
						packets[0]++;
						// Interrupting in the first progress call makes the put return false after
						// that one packet, and the partial object is not stored.
						client.setInterupt();
					}
				}));
		assertEquals(1, packets[0]);
		client.disconnect();
		assertFalse(new File(mDir, "b.supk").exists());

		// A new connection is not interrupted.
		assertTrue(client.connect("127.0.0.1", 3650));
		assertTrue(client.sendPut("c.supk", "supk", new ByteArrayInputStream(content(10)), null));
		client.disconnect();
		assertTrue(new File(mDir, "c.supk").exists());
	}

	@Test
	public void unknownTargetIsRefused() {
		BaseObexClientImp client = new BaseObexClientImp("no-such-service".getBytes(), null);
		assertFalse(client.connect("127.0.0.1", 3650));
		// After the refused connect, a put fails as well.
		assertFalse(client.sendPut("d.supk", "supk", new ByteArrayInputStream(content(10)), null));
	}
}
