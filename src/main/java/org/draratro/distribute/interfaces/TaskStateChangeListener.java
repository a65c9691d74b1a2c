package org.draratro.distribute.interfaces;

/**
 * TaskStateChangeListener interface to implement for any class that wishes to
 * listen for a task stage change or task completion.
 */
public interface TaskStateChangeListener
{
    /**
     * Called when the RemoteWorker task stage changes and at task completion.
     * 
     * @param task
     *            that with the changes
     */
    public abstract void taskStateChanged(Task task);
}
