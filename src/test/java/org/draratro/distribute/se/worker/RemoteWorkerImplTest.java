/*
 * Starts the node as its own program through NodeProcess against a TaskServer in this JVM, queues
 * tasks by name and waits for what each one sends back. Each test gets a fresh home and share
 * folder. Every node started through startNode is stopped after the test, and the server after
 * them. Results are polled because the node takes tasks on its own check schedule.
 */
package org.draratro.distribute.se.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.draratro.distribute.se.NodeProcess;
import org.draratro.distribute.stub.TaskServer;
import org.draratro.distribute.util.FileDetails;
import org.draratro.distribute.util.PersistableVector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The node as its own program, with only its own classes, against the task
 * server stand-in, from which it downloads the task classes.
 */
public class RemoteWorkerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TaskServer server;
	private File home;
	private File share;
	private final List<NodeProcess> nodes = new ArrayList<NodeProcess>();

	@Before
	public void startServer() throws Exception {
		// A node checks for tasks every 200 ms, so queued tasks are picked up quickly.
		server = new TaskServer(0, folder.newFolder("received"), 200);
		home = folder.newFolder("home");
		share = new File(home, "Shared on NodeShare.example");
		// The share folder is created up front so tests can place files in it before the node
		// starts.
		share.mkdir();
	}

	@After
	public void stop() throws Exception {
		// Nodes a test already stopped are stopped again; destroy and waitFor on a process that
		// has ended return at once.
		for (NodeProcess node : nodes) {
			node.stop();
		}
		server.stop();
	}

	@Test
	public void nodeRegistersOnceAndIsKnownAgainAfterARestart() throws Exception {
		NodeProcess first = startNode("nodeName=worker");
		// getProperty gives null until the node has saved the ID the server assigned.
		NodeProcess.waitFor("a node ID", () -> savedConfig().getProperty("nodeId") != null);
		String nodeId = savedConfig().getProperty("nodeId");
		first.stop();

		// With no name argument, the restarted node must take its name, ID and key from the saved
		// file.
		startNode();
		// Getting any result shows the server accepted the saved ID and key, since TaskServer
		// answers 403 to an unknown pair.
		assertTrue(result(server.queue("ListFiles", "/", null, null)) instanceof PersistableVector);
		assertEquals(nodeId, savedConfig().getProperty("nodeId"));
	}

	@Test
	public void downloadedTasksListSendAndReceiveShareFiles() throws Exception {
		byte[] bytes = new byte[100000];
		// Only the last byte is non-zero, so a transfer that loses or zeroes the tail fails the
		// comparison.
		bytes[99999] = 7;
		Files.write(new File(share, "a.txt").toPath(), "a".getBytes("UTF-8"));
		Files.write(new File(share, "b.bin").toPath(), bytes);
		File local = folder.newFile("local.bin");
		Files.write(local.toPath(), "put".getBytes("UTF-8"));
		startNode("nodeName=worker");

		TreeSet<String> names = new TreeSet<String>();
		// ListFiles sends a PersistableVector of FileDetails; names are compared as sets because
		// File.listFiles gives no fixed order.
		for (Object file : (PersistableVector) result(server.queue("ListFiles", "/", null, null))) {
			names.add(((FileDetails) file).getName());
		}
		assertEquals(new TreeSet<String>(Arrays.asList("a.txt", "b.bin")), names);

		// GetFile's stream arrives with no serialized or persistable content type, so TaskServer
		// keeps it as a byte[].
		assertArrayEquals(bytes, (byte[]) result(server.queue("GetFile", "/b.bin", null, null)));

		// TaskServer sends local.bin's bytes in its answer to the task's request, and the task
		// writes them to c.txt; success is polled by the file length, 3 for "put".
		server.queue("PutFile", "/c.txt", null, local);
		File put = new File(share, "c.txt");
		NodeProcess.waitFor("the file put", () -> put.length() == 3);
		assertEquals("put", new String(Files.readAllBytes(put.toPath()), "UTF-8"));
	}

	@Test
	public void failedTaskIsReportedAndTheWorkerGoesOn() throws Exception {
		startNode("nodeName=worker");
		// A path that leaves the share makes the task throw, and the node sends that exception
		// back as the task's result.
		SecurityException failure = (SecurityException) result(server.queue("ListFiles", "../..", null, null));
		assertEquals("Attempt to access illigal path", failure.getMessage());
		// A later task still succeeds, so the failure did not stop the worker.
		assertTrue(result(server.queue("ListFiles", "/", null, null)) instanceof PersistableVector);
	}

	@Test
	public void nodeWithAPasswordRunsOnlyTasksThatCarryIt() throws Exception {
		startNode("nodeName=worker", "nodePassword=secret");
		// A task with a different password gets the refusal back as its result instead of running.
		SecurityException refusal = (SecurityException) result(server.queue("ListFiles", "/", "other", null));
		assertEquals("Incorrect task password.", refusal.getMessage());
		assertTrue(result(server.queue("ListFiles", "/", "secret", null)) instanceof PersistableVector);
	}

	@Test
	public void runnableTaskRunsWithoutTransfer() throws Exception {
		startNode("nodeName=worker");
		String touch = server.queue("Touch", "/touched", null, null);
		// Waiting for a later task's result gives the touch task time to run, since the server
		// hands tasks out in queue order.
		assertNotNull(result(server.queue("ListFiles", "/", null, null)));
		assertTrue(new File(share, "touched").exists());
		// A Runnable task sends nothing, so the server holds no result for it.
		assertNull(server.received(touch));
	}

	private NodeProcess startNode(String... settings) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(server.nodeArguments()));
		args.addAll(Arrays.asList(settings));
		NodeProcess node = new NodeProcess(home, args.toArray(new String[0]));
		nodes.add(node);
		return node;
	}

	private Object result(String taskId) throws Exception {
		// Polls until the server holds something for the task; a task failure arrives as the
		// exception object, not as a test error.
		NodeProcess.waitFor("what " + taskId + " sends", () -> server.received(taskId) != null);
		return server.received(taskId);
	}

	private Properties savedConfig() throws Exception {
		Properties config = new Properties();
		File file = new File(home, ".node_config.xml");
		// A missing file leaves the Properties empty, so getProperty returns null until the node
		// has saved.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				config.loadFromXML(in);
			}
		}
		return config;
	}
}
