package org.draratro.distribute.interfaces;

import org.draratro.distribute.server.NodeCommunicationException;
import org.draratro.distribute.server.NodeOfflineException;
import org.draratro.distribute.server.TaskStub;

/**
 * WorkerNode is a remote worker that will accept tasks for processing or
 * information about the worker.
 */
public interface WorkerNode
{

    /**
     * @return the node id for the worker node
     */
    public abstract String getNodeId();

    /**
     * @return the configuration id for the worker node
     */
    public abstract String getConfigurationId();

    /**
     * @return the wait time for processing the jobs on this node
     * @throws NodeOfflineException
     */
    public abstract int getWaitTime() throws NodeOfflineException;

    /**
     * Reduces the wait time upon this node.
     */
    public abstract void reduceWaitTime();

    /**
     * Adds a new task to this node and returns an object to manage the progress
     * of the task.
     * 
     * @param task
     *            the new task to add to the worker node
     * @return a TaskStub to managing the task.
     * @throws NodeCommunicationException
     *             if the node can't be reached or there is an error with with
     *             the response.
     * @throws Exception
     *             if the task could not be added.
     */
    public abstract TaskStub addNewTaskAndWait(Task task)
            throws NodeCommunicationException, Exception;

}
