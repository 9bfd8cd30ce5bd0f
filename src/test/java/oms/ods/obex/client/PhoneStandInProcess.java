package oms.ods.obex.client;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;

/**
 * Starts the phone stand-in (stubs/phone/PhoneStandIn.java), or another single-file stand-in, as
 * a process for a test, and stops it. Its output goes to target/phone-standin.log.
 */
public class PhoneStandInProcess {

	public static Process start(File dir) throws Exception {
		return start(3650, "stubs/phone/PhoneStandIn.java", dir.getPath());
	}

	/**
	 * Runs java with args and waits until something listens on port.
	 */
	public static Process start(int port, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] command = new String[args.length + 1];
		command[0] = java;
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command)
				.redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target", "phone-standin.log"))).start();
		long end = System.currentTimeMillis() + 30000;
		while (process.isAlive() && System.currentTimeMillis() < end) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		process.destroy();
		throw new IllegalStateException(args[0] + " did not start");
	}

	public static void stop(Process process) throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}
}
