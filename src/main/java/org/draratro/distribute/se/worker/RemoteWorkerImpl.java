package org.draratro.distribute.se.worker;

import java.util.LinkedList;
import java.util.List;

import org.draratro.distribute.interfaces.RemoteWorker;
import org.draratro.distribute.interfaces.Task;
import org.draratro.distribute.interfaces.TaskStateChangeListener;
import org.draratro.distribute.interfaces.Transferer;
import org.draratro.distribute.se.worker.task.ExceptionPostTask;

/**
 * Implementation of the {@link RemoteWorker} interface.
 */
public class RemoteWorkerImpl implements RemoteWorker {
	
	private String error;
	private List<TaskStateChangeListener> taskStateChangeListeners = new LinkedList<TaskStateChangeListener>();
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		int exceptionCount = 0;
		while (exceptionCount < 20) {
			try {
				// Check if we need to rest...
				long now = System.currentTimeMillis();
				while (now < ServerCommunicator.getNextTaskCheckTime()) {
					Thread.sleep(10);
					now = System.currentTimeMillis();
				}
				
				// Ask for a task...
				final Task task = ServerCommunicator.getTask();
				error = null;
				
				// No task on offer? Go round and sleep again...
				if (task == null) continue;

				// Task available...
				Runnable taskRunnable = new Runnable() {
					@Override
					public void run() {
						fireTaskStateChangeEvent(task);
						
						// Process...
						task.setStartTime(System.currentTimeMillis());
						try {
							if (task instanceof Runnable) {
								((Runnable) task).run();
							} else if (task instanceof Transferer) {
								ServerCommunicator.performTransfer(task);
							}
						} catch (Throwable e) {
							// An error occurred during this task - report it to the server
							e.printStackTrace();
							try {
								Task exceptionPostTask = new ExceptionPostTask(e);
								exceptionPostTask.setTaskId(task.getTaskId());
								ServerCommunicator.performTransfer(exceptionPostTask);
							} catch (Exception ex) {}
						}
						
						// Task completed
						task.setComplete(true);
						
						fireTaskStateChangeEvent(task);
					}
				};
				
				Thread taskThread = new Thread(taskRunnable);
				taskThread.setName("Task " + task.getTaskId());
				taskThread.setDaemon(true);
				taskThread.start();
				exceptionCount = 0;
			} catch (IllegalArgumentException e) {
				error = e.getMessage();
				try { Thread.sleep(100); } catch (InterruptedException ie) {}
			} catch (Throwable e) {
				exceptionCount++;
				e.printStackTrace();
				error = e.getMessage();
				System.err.println(error);
				try { Thread.sleep(30000); } catch (InterruptedException ie) {}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.draratro.distribute.interfaces.RemoteWorker#getError()
	 */
	@Override
	public String getError() {
		return this.error;
	}
	
	/**
	 * Add a {@link TaskStateChangeListener} to be notified of task state changes.
	 * @param listener A listener to be notified of task state changes. 
	 */
	@Override
	public void addTaskStateChangeListener(TaskStateChangeListener listener) {
		synchronized (taskStateChangeListeners) {
			taskStateChangeListeners.add(listener);
		}
	}
	
	/**
	 * Notify task state change listeners of a task state change.
	 * @param task The task that changed state. 
	 */
	private void fireTaskStateChangeEvent(Task task) {
		synchronized (taskStateChangeListeners) {
			for (TaskStateChangeListener l : taskStateChangeListeners) {
				l.taskStateChanged(task);
			}
		}
	}
}
