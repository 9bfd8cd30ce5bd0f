/*
 * Starts the program in a separate JVM through Driver, once for each theme value, each time on a
 * new temporary data folder. It checks that the main window shows the notes page, that the process
 * exits with status 0 after the window closes, that it prints "Bye", and that it creates db and
 * ods.properties. Driver runs Main on its starting thread while a daemon thread polls every 200 ms
 * for a visible MyShell, prints its title and visible page, and closes it. A second test loads
 * OdsUtil alone from a newly written jar and checks the folder it reports.
 */
package oms.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oms.ods.ui.MyShell;
import oms.ods.ui.notes.NotesPanel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Starts the program as its own process on a new data folder, in both themes, and closes its
 * window as the user would.
 */
public class MainStartTest {

	/**
	 * Runs Main; once the main window shows, tells which page it shows and closes it.
	 */
	public static class Driver {
		public static void main(String[] args) {
			// Main creates its Display on this thread, which makes it the SWT UI thread, so it is
			// kept for finding that display from the poller.
			final Thread uiThread = Thread.currentThread();
			Thread closer = new Thread() {
				public void run() {
					final boolean[] closed = new boolean[1];
					// closed is an array so the Runnable on the UI thread can set it; polling
					// stops only after a visible MyShell has been closed.
					while (!closed[0]) {
						pause();
						final Display display = Display.findDisplay(uiThread);
						// findDisplay returns null until Main has created the Display for that
						// thread, so the poll tries again.
						if (display == null) continue;
						// syncExec runs the shell walk on the UI thread, where SWT widgets may be
						// touched, and the poller waits for it to finish.
						display.syncExec(new Runnable() {
							public void run() {
								for (Shell shell : display.getShells()) {
									if (shell instanceof MyShell && shell.isVisible()) {
										System.out.println("shown " + shell.getText() + " "
												+ visiblePage(shell));
										shell.close();
										closed[0] = true;
									}
								}
							}
						});
					}
				}
			};
			// A daemon thread does not keep the JVM alive, so the process can end when Main
			// returns even while this thread is still polling.
			closer.setDaemon(true);
			closer.start();
			Main.main(args);
		}

		private static void pause() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Searches depth first for a visible NotesPanel among all descendants and returns null
		 * when there is none, which prints as "null".
		 */
		private static String visiblePage(Composite parent) {
			for (Control child : parent.getChildren()) {
				if (child instanceof NotesPanel && child.isVisible()) return "NotesPanel";
				if (child instanceof Composite) {
					String page = visiblePage((Composite) child);
					if (page != null) return page;
				}
			}
			return null;
		}
	}

	@Test
	public void startsInEachThemeAndEndsWhenTheWindowCloses() throws Exception {
		// Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
		// JVM's own class path is used.
		String classPath = System.getProperty("surefire.test.class.path",
				System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java";
		for (String theme : new String[] { "0", "1" }) {
			File dir = Files.createTempDirectory("odsstart").toFile();
			// The output file sits beside the data folder rather than inside it, so it adds
			// nothing to the folder the program fills.
			File out = new File(dir.getParentFile(), dir.getName() + ".out");
			Process process = new ProcessBuilder(java, "-Dods.themeStyle=" + theme, "-cp",
					classPath, Driver.class.getName(), "data_path=" + dir).redirectErrorStream(true)
					.redirectOutput(out).start();
			boolean ended = process.waitFor(90, TimeUnit.SECONDS);
			// Ends a process that is still running after the 90 seconds; on a process that has
			// already ended it changes nothing.
			process.destroyForcibly();
			String output = new String(Files.readAllBytes(out.toPath()));
			// Each assertion passes the captured output as its message, so a failure shows what
			// the program printed.
			assertTrue(output, ended);
			assertEquals(output, 0, process.exitValue());
			assertTrue(output, output.contains("shown ODS 2.0 NotesPanel"));
			assertTrue(output.contains("Bye"));
			assertTrue(new File(dir, "db").isDirectory());
			assertTrue(new File(dir, "ods.properties").isFile());
		}
	}

	/** Run from a jar, the program's own folder is the jar's folder. */
	@Test
	public void findsItsFolderInAJar() throws Exception {
		File dir = Files.createTempDirectory("odsjar").toFile();
		File jar = new File(dir, "ods.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("oms/ods/OdsUtil.class"));
			out.write(OdsUtil.class.getResourceAsStream("OdsUtil.class").readAllBytes());
		}
		// With a null parent, the loader does not delegate to the test class path, so the jar's
		// copy of OdsUtil is the one loaded and its code source is the jar.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			// The expected folder ends with a separator, so getCurPath must return the jar's
			// folder with the separator appended.
			assertEquals(dir.getPath() + File.separator,
					loader.loadClass(OdsUtil.class.getName()).getMethod("getCurPath").invoke(null));
		}
	}
}
