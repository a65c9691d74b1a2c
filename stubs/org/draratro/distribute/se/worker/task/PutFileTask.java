/*
 * A task that the task server stand-in (stubs/) serves: writes the file that
 * the server sends into the node's share. The node downloads it; its jar does
 * not hold it.
 */
package org.draratro.distribute.se.worker.task;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.draratro.distribute.interfaces.Processor;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;

public class PutFileTask extends Task implements Processor {

	@Override
	public void process(Object o) throws Exception {
		Files.copy((InputStream) o, ConfigManager.getFileForPath(getTaskInputMeta()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public long getStreamLength() {
		return 0;
	}
}
