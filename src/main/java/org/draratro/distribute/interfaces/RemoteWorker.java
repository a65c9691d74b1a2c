package org.draratro.distribute.interfaces;

/**
 * RemoteWorker is the main execution class.
 * 
 * It will continually run until terminated.
 */
public interface RemoteWorker extends Runnable
{
    /**
     * @param taskStateChangeListener
     *            adds a listener to keep track of the current tasks states
     */
    public void addTaskStateChangeListener(
            TaskStateChangeListener taskStateChangeListener);

    /**
     * @return null if no error
     */
    public String getError();
}
