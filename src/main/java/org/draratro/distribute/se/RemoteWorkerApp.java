package org.draratro.distribute.se;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.SwingUtilities;

import org.draratro.distribute.interfaces.RemoteWorker;
import org.draratro.distribute.se.gui.JMainGUI;

/**
 * RemoteWorkerApp configures the node and the classes it will use to function.
 * 
 */
public class RemoteWorkerApp
{
    private static RemoteWorker worker;

    /**
     * Sets up the RemoteWorkerApp then waits for commands.
     * 
     * @param args
     *            list of the arguments as name=value
     */
    public static void main(String[] args)
    {
        final ConfigManager configManager = new ConfigManager();
        synchronized (configManager)
        {
            new Thread(configManager).start();
            try
            {
                configManager.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        final ResourceManager resourceManager = new ResourceManager();
        synchronized (resourceManager)
        {
            new Thread(resourceManager).start();
            try
            {
                resourceManager.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        for (String arg : args)
        {
            int i = arg.indexOf("=");
            if (i > 0 && i < arg.length())
            {
                ConfigManager.setString(arg.substring(0, i),
                        arg.substring(i + 1));
            }
        }
        ClassLoader loader = setupClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try
        {
            URL fileSharingUrl = ConfigManager.getFileSharingUrl();
            if (fileSharingUrl == null)
            {
                System.out.println("Configuration incomplete, no files"
                        + " are shared.");
            }
            else
            {
                File shareRoot = ConfigManager.getFileForPath("/")
                        .getCanonicalFile();
                System.out.println("Sharing " + shareRoot + " at "
                        + fileSharingUrl);
            }
        }
        catch (IOException e)
        {
            RuntimeException r = new RuntimeException(
                    "Malformed file sharing root path");
            r.initCause(e);
            throw r;
        }
        RemoteWorkerLoader workerLoader = new RemoteWorkerLoader();
        Thread t = new Thread(workerLoader);
        t.setContextClassLoader(loader);
        t.start();
        worker = workerLoader.getRemoteWorker();
        /*
         * Schedule the creation of the GUI on the Swing thread
         */
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JMainGUI.createAndShowGUI();
                }
                catch (HeadlessException e)
                {
                    // Running in headless mode, no GUI required
                    System.err.println("No graphics available"
                            + " to display GUI, continuing...");
                }
            }
        });
    }

    /**
     * Sets up the worker and application class loader to download classes from
     * the central task server for processing.
     * 
     * @return the new class loader to run the application with
     */
    private static ClassLoader setupClassLoader()
    {
        ClassLoader loader;
        loader = Thread.currentThread().getContextClassLoader();
        try
        {
            loader = URLClassLoader.newInstance(new URL[]
            { new URL(ConfigManager.getString("taskClassServerUrl")) }, loader);
        }
        catch (MalformedURLException e)
        {
            // Bad Url continue with the default classloader
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * @return a RemoteWorker object representing the actual RemoteWorker
     *         implementation currently running on this node
     */
    public static RemoteWorker getWorker()
    {
        return worker;
    }
}
