/*
 * A task that the task server stand-in (stubs/) serves: sends a file of the
 * node's share to the server. The node downloads it; its jar does not hold it.
 */
package org.draratro.distribute.se.worker.task;

import java.io.FileInputStream;
import java.io.IOException;

import org.draratro.distribute.interfaces.Generator;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;

public class GetFileTask extends Task implements Generator {

	@Override
	public Object generate() throws IOException {
		return new FileInputStream(ConfigManager.getFileForPath(getTaskInputMeta()));
	}

	@Override
	public long getStreamLength() {
		return ConfigManager.getFileForPath(getTaskInputMeta()).length();
	}
}
