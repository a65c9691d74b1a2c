package org.draratro.distribute.server;

/**
 * TaskStub manages the progress of a task added to a worker node.
 */
public class TaskStub
{
}
