package oms.ods;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs a single-file stand-in from stubs/ as its own process and waits until it listens.
 */
public class StandInProcess {

	private final Process mProcess;

	public StandInProcess(int port, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		mProcess = new ProcessBuilder(cmd).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !mProcess.isAlive()) {
					stop();
					throw new IllegalStateException(args[0] + " did not start", e);
				}
				Thread.sleep(200);
			}
		}
	}

	public void stop() throws InterruptedException {
		mProcess.destroy();
		mProcess.waitFor();
	}
}
