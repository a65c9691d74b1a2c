/*
 * Starts the whole node in this JVM against a local TaskServer and drives its real window. It
 * finds components by walking the Swing tree and polls with NodeProcess.waitFor, because the
 * labels change on the Swing thread and the status only once a second. The steps run in order, and
 * each relies on the state the previous one left: no name, then a name and ID, then a finished
 * task, then a forged key.
 */
package org.draratro.distribute.se.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.draratro.distribute.se.ConfigManager;
import org.draratro.distribute.se.NodeProcess;
import org.draratro.distribute.se.RemoteWorkerApp;
import org.draratro.distribute.se.worker.ServerCommunicator;
import org.draratro.distribute.stub.TaskServer;
import org.junit.Test;

/**
 * The node started in this JVM, as a user starts it, against the task server
 * stand-in, with its window on the display (Xvfb).
 */
public class JMainGUITest {

	@Test
	public void mainWindowShowsNodeStatusAndTasks() throws Exception {
		// A fresh home folder, so no configuration saved by another run is read.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Port 0 picks a free port; 200 ms between task checks keeps the waits short.
		TaskServer server = new TaskServer(0, Files.createTempDirectory("received").toFile(), 200);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is captured only while main runs, to read its startup message, and the
		// finally block restores it even if main throws.
		System.setOut(new PrintStream(output, true));
		try {
			RemoteWorkerApp.main(server.nodeArguments());
		} finally {
			System.setOut(out);
		}
		assertTrue(output.toString().contains("Configuration incomplete, no files are shared."));

		NodeProcess.waitFor("the main window", () -> window() != null);
		JMainGUI window = window();
		assertEquals("Remote Worker Node", window.getTitle());
		// With no node name set yet, the worker's error outranks the check times in the status
		// bar.
		NodeProcess.waitFor("the worker's error", () -> texts(window).contains("Node name required"));

		// Setting the name should let the node register and receive an ID, which configChanged
		// then shows through showNode.
		ConfigManager.setString("nodeName", "window node");
		NodeProcess.waitFor("the node's name and ID", () -> ConfigManager.getString("nodeId") != null
				&& texts(window).contains("Node name: window node")
				&& texts(window).contains("Node ID: " + ConfigManager.getString("nodeId")));

		// Index 1 is the history because find lists components in the order the constructor added
		// them, current tasks first.
		JList history = find(window, JList.class).get(1);
		String taskId = server.queue("Touch", "/touched", null, null);
		NodeProcess.waitFor("the task in the history", () -> history.getModel().getSize() == 1);
		// Renders the row through the list's own renderer to read the text a user would see.
		JLabel row = (JLabel) history.getCellRenderer().getListCellRendererComponent(history, history.getModel().getElementAt(0), 0, false, false);
		assertTrue(row.getText(), row.getText().startsWith("TouchTask " + taskId + " started "));
		// The finished task is no longer in the current-task list.
		assertEquals(0, find(window, JList.class).get(0).getModel().getSize());

		// With a key the server never issued, TaskServer answers 403 to the next check, and that
		// request error appears in the status bar.
		ConfigManager.setString("nodeIdKey", "forged");
		NodeProcess.waitFor("the refusal", () -> texts(window).contains("Forbidden"));

		long before = System.currentTimeMillis();
		// The click must run on the Swing thread; invokeAndWait returns only after the listener
		// has run.
		SwingUtilities.invokeAndWait(() -> button(window, "Check now").doClick());
		// Clicking moves the next check to no earlier than the moment of the click.
		assertTrue(ServerCommunicator.getNextTaskCheckTime() >= before);
	}

	private static JMainGUI window() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JMainGUI && frame.isShowing()) {
				return (JMainGUI) frame;
			}
		}
		return null;
	}

	private static List<String> texts(Container container) {
		List<String> texts = new ArrayList<String>();
		for (JLabel label : find(container, JLabel.class)) {
			texts.add(label.getText());
		}
		return texts;
	}

	private static AbstractButton button(Container container, String text) {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Depth-first search with each parent before its children, so results follow the order in
	 * which components were added.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
