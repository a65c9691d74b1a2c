/*
 * Mirrors the tasks the worker is running: the worker reports a task when it starts and again once
 * marked complete, so this model adds it on the first report and removes it on the second.
 */
package org.draratro.distribute.se.gui;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.interfaces.TaskStateChangeListener;
import org.draratro.distribute.se.RemoteWorkerApp;

/**
 * {@link ListModel} to replicate the {@link RemoteWorker} task list.
 */
public class TaskListModel extends DefaultListModel implements TaskStateChangeListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Create a new {@link TaskListModel}.
	 */
	public TaskListModel() {
		RemoteWorkerApp.getWorker().addTaskStateChangeListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.draratro.distribute.interfaces.TaskStateChangeListener#taskStateChanged(org.draratro.distribute.interfaces.Task)
	 */
	@Override
	public void taskStateChanged(final Task task) {
		// Events arrive on task threads, so both the completion check and the list change run on
		// the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (task.isComplete()) {
					removeElement(task);
				} else {
					addElement(task);
				}
			}
		});
	}
}
