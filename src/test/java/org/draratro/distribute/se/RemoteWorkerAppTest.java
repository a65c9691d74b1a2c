/*
 * Runs the node as a separate headless JVM with a temporary home folder. It checks what the node
 * prints and writes there: the share folder it creates and announces, and the configuration it
 * saves from its arguments and reads at the next start.
 */
package org.draratro.distribute.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteWorkerAppTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void startSharesTheNodeFolderAndRunsOnWithoutGraphics() throws Exception {
		NodeProcess node = new NodeProcess(home.getRoot(), "nodeName=node one", "taskAssignmentUrl=http://127.0.0.1:9/assign");
		try {
			File share = new File(home.getRoot(), "Shared on NodeShare.example");
			String output = node.waitForOutput("No graphics available");
			// The announced URL takes the assignment URL's host and port and the URL-encoded node
			// name, so "node one" appears as node%20one.
			assertTrue(output, output.contains("Sharing " + share + " at http://127.0.0.1:9/nodes/node%20one/"));
			assertTrue(share.isDirectory());
		} finally {
			node.stop();
		}
	}

	@Test
	public void configurationIsSavedAndReadAtTheNextStart() throws Exception {
		File config = new File(home.getRoot(), ".node_config.xml");
		NodeProcess node = new NodeProcess(home.getRoot(), "nodeName=kept", "Language=de", "Country=AT");
		// Polls because the node saves the file while it runs; the test only moves on once the
		// name is on disk.
		NodeProcess.waitFor("the saved node name", () -> config.exists() && read(config).contains("kept"));
		node.stop();
		String saved = read(config);
		assertTrue(saved, saved.contains("<entry key=\"Language\">de</entry>") && saved.contains("<entry key=\"Country\">AT</entry>"));

		// No arguments this time, so the name in the output can only come from the saved file.
		node = new NodeProcess(home.getRoot());
		try {
			node.waitForOutput("/nodes/kept/");
		} finally {
			node.stop();
		}

		// a save that fails partway, here at a file size limit as on a full disk, keeps the saved file
		saved = read(config);
		char[] longName = new char[4000];
		Arrays.fill(longName, 'n');
		// The shell's ulimit -f 2 caps any file the process writes at two blocks, so saving a
		// 4000-character name fails partway; exec "$@" replaces the shell with the java command,
		// and the trailing "sh" fills $0.
		node = new NodeProcess(new ArrayList<String>(Arrays.asList("sh", "-c", "ulimit -f 2 && exec \"$@\"", "sh")),
				home.getRoot(), "nodeName=" + new String(longName));
		try {
			node.waitForOutput("File too large");
		} finally {
			node.stop();
		}
		// The file must be byte-for-byte the earlier save, showing the failed write neither
		// replaced nor truncated it.
		assertEquals(saved, read(config));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
