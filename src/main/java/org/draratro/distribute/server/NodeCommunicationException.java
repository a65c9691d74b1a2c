package org.draratro.distribute.server;

/**
 * NodeCommunicationException is thrown when a worker node can't be reached or
 * its response is in error.
 */
public class NodeCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;
}
