/*
 * Calls ServerCommunicator.performTransfer directly in this JVM, configured through ConfigManager
 * with the TaskServer's own node arguments. It checks two refusals: the server's 403 for a task it
 * never handed out surfaces as an IOException with the reason phrase, and a Runnable task is
 * rejected with IllegalArgumentException.
 */
package org.draratro.distribute.se.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;
import org.draratro.distribute.se.worker.task.ExceptionPostTask;
import org.draratro.distribute.se.worker.task.TouchTask;
import org.draratro.distribute.stub.TaskServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerCommunicatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void transferIsRefusedForATaskTheServerDidNotHandOnOrOneWithoutTransfer() throws Exception {
		TaskServer server = new TaskServer(0, folder.getRoot(), 1000);
		try {
			for (String argument : server.nodeArguments()) {
				// Splits each "key=value" argument at its first '=', so a value that holds '='
				// stays whole.
				ConfigManager.setString(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
			}
			// TaskServer never issued this ID, and task-1 was never handed out, so its
			// communication handler answers 403 Forbidden.
			ConfigManager.setString("nodeId", "unknown");
			Task task = new ExceptionPostTask(new Exception("failed"));
			task.setTaskId("task-1");
			try {
				ServerCommunicator.performTransfer(task);
				fail();
			} catch (IOException refused) {
				assertEquals("Failed to write output: Forbidden", refused.getMessage());
			}
			try {
				ServerCommunicator.performTransfer(new TouchTask());
				fail();
			} catch (IllegalArgumentException refused) {
				assertEquals("Task does not require data transfer", refused.getMessage());
			}
		} finally {
			server.stop();
		}
	}
}
