/*
 * A task that the task server stand-in (stubs/) serves: lists the entries of a
 * folder of the node's share. The node downloads it; its jar does not hold it.
 */
package org.draratro.distribute.se.worker.task;

import java.io.File;

import org.draratro.distribute.interfaces.Generator;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.se.ConfigManager;
import org.draratro.distribute.util.FileDetails;
import org.draratro.distribute.util.PersistableVector;

public class ListFilesTask extends Task implements Generator {

	@Override
	public Object generate() {
		PersistableVector files = new PersistableVector();
		for (File file : ConfigManager.getFileForPath(getTaskInputMeta()).listFiles()) {
			files.addElement(new FileDetails(file.getName(), file.isDirectory(), file.lastModified(), file.length()));
		}
		return files;
	}

	@Override
	public long getStreamLength() {
		return 0;
	}
}
