/*
 * Keeps a newest-first list of finished tasks for display: each instance registers with the worker
 * when built, and each completion event, fired from a task thread, is handed to the Swing event
 * thread for insertion.
 */
package org.draratro.distribute.se.gui;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.interfaces.TaskStateChangeListener;
import org.draratro.distribute.se.RemoteWorkerApp;

/**
 * {@link ListModel} to replicate a task history.
 */
public class TaskHistoryModel extends DefaultListModel implements TaskStateChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Create a new task history model.
	 */
	public TaskHistoryModel() {
		RemoteWorkerApp.getWorker().addTaskStateChangeListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.draratro.distribute.interfaces.TaskStateChangeListener#taskStateChanged(org.draratro.distribute.interfaces.Task)
	 */
	@Override
	public void taskStateChanged(final Task task) {
        if (task.isComplete()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	// Index 0 puts the latest completion on top, and no duplicate check is made
                	// before inserting.
                	add(0, task);
                }
            });
        }
    }

}
