package org.draratro.distribute.se.worker.task;

import org.draratro.distribute.interfaces.Generator;
import org.draratro.distribute.interfaces.Task;

/**
 * ExceptionPostTask reports an exception to the server in place of a task's
 * output.
 */
public class ExceptionPostTask extends Task implements Generator
{
    private final Throwable exception;

    /**
     * @param exception
     *            the exception to post to the server
     */
    public ExceptionPostTask(Throwable exception)
    {
        this.exception = exception;
    }

    /**
     * @return the exception, posted as a serialized object
     */
    @Override
    public Object generate()
    {
        return exception;
    }

    @Override
    public long getStreamLength()
    {
        return 0;
    }
}
