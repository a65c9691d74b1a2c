package org.draratro.distribute.server;

/**
 * NodeOfflineException is thrown when a worker node is offline.
 */
public class NodeOfflineException extends Exception
{
    private static final long serialVersionUID = 1L;
}
