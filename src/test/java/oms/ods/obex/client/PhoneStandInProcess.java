package oms.ods.obex.client;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;

/**
 * Starts the phone stand-in (stubs/phone/PhoneStandIn.java) as a process for a test, and stops
 * it. Its output goes to target/phone-standin.log.
 */
public class PhoneStandInProcess {

	public static Process start(File dir) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "stubs/phone/PhoneStandIn.java", dir.getPath())
				.redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target", "phone-standin.log"))).start();
		long end = System.currentTimeMillis() + 30000;
		while (process.isAlive() && System.currentTimeMillis() < end) {
			try (Socket socket = new Socket("127.0.0.1", 3650)) {
				return process;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		process.destroy();
		throw new IllegalStateException("the phone stand-in did not start");
	}

	public static void stop(Process process) throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}
}
