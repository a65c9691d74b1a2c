package org.draratro.distribute.se.worker.task;

import java.io.IOException;

import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;

/**
 * A Runnable task, served to the node as the task server serves tasks: creates
 * an empty file in the node's share and transfers nothing.
 */
public class TouchTask extends Task implements Runnable {

	@Override
	public void run() {
		try {
			ConfigManager.getFileForPath(getTaskInputMeta()).createNewFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
