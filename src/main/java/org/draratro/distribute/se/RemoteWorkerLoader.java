package org.draratro.distribute.se;

import org.draratro.distribute.interfaces.RemoteWorker;

/**
 * RemoteWorkerLoader loads and runs process on the node with the given
 * configuration.
 */
public class RemoteWorkerLoader implements Runnable
{
    private RemoteWorker worker;

    /**
     * Runs the instance of the RemoteWorker class with the current context
     * classloader. The instance can then be retrieved by getRemoteWorker().
     */
    @Override
    public void run()
    {
        try
        {
            worker = (RemoteWorker) Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass(ConfigManager.getString("remoteWorkerClassName"))
                    .newInstance();
            synchronized (this)
            {
                notifyAll();
            }
            worker.run();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits until the worker class has been initialized then returns the
     * RemoteWorker object.
     * 
     * @return the RemoteWorker created.
     */
    public synchronized RemoteWorker getRemoteWorker()
    {
        if (worker == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return worker;
    }
}
