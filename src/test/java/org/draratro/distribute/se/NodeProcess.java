package org.draratro.distribute.se;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A node started as its own program, headless, with only the node's classes on
 * its class path and the given home folder; it collects what the node prints.
 */
public class NodeProcess {

	private final Process process;
	private final StringBuffer output = new StringBuffer();

	public NodeProcess(File home, String... args) throws Exception {
		this(new ArrayList<String>(), home, args);
	}

	/**
	 * @param command what runs the node's java command, such as a shell that limits it
	 */
	public NodeProcess(List<String> command, File home, String... args) throws Exception {
		File classes = new File(RemoteWorkerApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		command.addAll(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"-Djava.awt.headless=true", "-cp", classes.getPath(), RemoteWorkerApp.class.getName()));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				for (int c = in.read(); c != -1; c = in.read()) {
					output.append((char) c);
				}
			} catch (Exception e) {
				// the node has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @return all the node has printed, once it has printed the text
	 */
	public String waitForOutput(String text) throws Exception {
		waitFor("output " + text, () -> output.indexOf(text) >= 0);
		return output.toString();
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/**
	 * Waits up to 20 seconds for the condition to hold.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
		}
	}
}
