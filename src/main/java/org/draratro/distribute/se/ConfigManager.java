/*
 * Holds process-wide name/value settings in one static Properties map, seeded by the static block
 * with server URLs, the worker class name and a node directory. setString is the single write
 * path: it removes the key on null, stamps configModifiedTime and notifies listeners, but only
 * when the value really differs. run is meant for its own thread: it loads the XML file under the
 * instance monitor and then calls notifyAll, so a caller already waiting on that instance resumes
 * once loading ends. It then saves once a second whenever the stamp is newer than the last save.
 */
package org.draratro.distribute.se;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.draratro.distribute.interfaces.ConfigChangeListener;

/**
 * ConfigManager is responsible for upholding the name value configuration
 * system.
 */
public class ConfigManager implements Runnable
{
    private static final boolean DEBUG = false;
    private static final String configFileName = ".node_config.xml";
    /**
     * Shared by all callers and by the saving thread; Properties methods are synchronized
     * individually.
     */
    private static final Properties config = new Properties();
    /**
     * Volatile so the saving thread sees stamps written by other threads.
     */
    private static volatile long configModifiedTime = 0;
    private static List<ConfigChangeListener> configChangeListeners = new LinkedList<ConfigChangeListener>();

    static
    {
        setString("taskClassServerUrl", "http://www.taskserver.example/");
        setString(
                "taskAssignmentUrl",
                "http://www.taskserver.example/"
                        + "org/draratro/handler/http/responder"
                        + "/NodeTaskAssignmentResponder.class");
        setString(
                "taskCommunicationUrl",
                "http://www.taskserver.example/"
                        + "org/draratro/handler/http/responder"
                        + "/NodeTaskResponder.class");
        setString("remoteWorkerClassName",
                "org.draratro.distribute.se.worker.RemoteWorkerImpl");

        // Any failure here leaves nodePath unset rather than failing class loading.
        File home = null;
        try
        {
            File root = getHomeDirectory();
            File docs = new File(root, "My Documents");
            // The "My Documents" subfolder is preferred only when it already exists; mkdir's
            // result is ignored, so an existing folder is fine.
            if (docs.exists())
                root = docs;
            home = new File(root, "Shared on NodeShare.example");
            home.mkdir();
        }
        catch (Throwable e)
        {
            // Unable to create node path
        }
        if (home != null)
            setString("nodePath", home.toString());
    }

    /**
     * ConfigManager runs continually, saving the configuration to disk
     * whenever it has changed since the last save.
     */
    @Override
    public void run()
    {
        long lastSaveTime = 0;

        synchronized (this)
        {
            // Values read from the file are layered over the static defaults, bypassing setString,
            // so no listener fires for them.
            load();
            notifyAll();
        }

        for (;;)
        {
            // The stamp is normally positive after loading, since the defaults set it, so the
            // first pass writes the file straight away.
            if (configModifiedTime > lastSaveTime)
            {
                // Recorded before saving, so a change made during the save has a later stamp and
                // triggers another save.
                lastSaveTime = System.currentTimeMillis();
                save();
            }

            try
            {
                Thread.sleep(1 * 1000);
            }
            catch (InterruptedException e)
            {
                // wait interrupted
            }
        }
    }

    public static long getConfigModifiedTime()
    {
        return configModifiedTime;
    }

    public static void setString(String key, String value)
    {
        // A null value on an absent key, or an equal value, counts as no change: nothing is
        // stored, stamped or fired.
        if (hasChanged(getString(key), value))
        {
            if (value == null)
            {
                config.remove(key);
            }
            else
            {
                config.setProperty(key, value);
            }

            configModifiedTime = System.currentTimeMillis();
            fireConfigChangeEvent();
        }
    }

    public static String getString(String key)
    {
        return config.getProperty(key);
    }

    public static String getString(String key, String def)
    {
        return config.getProperty(key, def);
    }

    public static long getLong(String key)
    {
        // Throws NumberFormatException when the key is missing or not a decimal long.
        return Long.parseLong(getString(key));
    }

    public static long getLong(String key, long def)
    {
        // The default is used only when the key is absent; a present but non-numeric value still
        // throws.
        return Long.parseLong(getString(key, String.valueOf(def)));
    }

    private static void load()
    {
        FileInputStream fis = null;

        try
        {
            File configFile = new File(getHomeDirectory(), configFileName);
            fis = new FileInputStream(configFile);
            config.loadFromXML(fis);
            // Taking the file's time as the stamp means that, if no default changed the map during
            // startup, an unchanged file is not written back.
            configModifiedTime = configFile.lastModified();
        }
        catch (FileNotFoundException e)
        {
            InputStream is = null;
            try
            {
                // Not there, try and load the default configuration
                is = RemoteWorkerApp.class.getResourceAsStream(
                        configFileName);
                if (is != null)
                    config.loadFromXML(is);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    private static void save()
    {
        // Writing to a temporary file first keeps the old config intact if storing fails part way.
        File tempFile = new File(getHomeDirectory(), configFileName + ".tmp");
        File configFile = new File(getHomeDirectory(), configFileName);
        FileOutputStream fos = null;
        boolean stored = false;
        try
        {
            fos = new FileOutputStream(tempFile);
            config.storeToXML(fos, "Node configuration");
            stored = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch (Exception ignore)
            {
            }

            // Replaces the file only after a successful, non-empty write; setting its time to the
            // stamp keeps a later load in step with memory.
            if (stored && tempFile.length() > 0)
            {
                configFile.delete();
                tempFile.renameTo(configFile);
                configFile.setLastModified(configModifiedTime);
            }
        }
    }

    public static File getHomeDirectory()
    {
        try
        {
            return new File(System.getProperty("user.home"));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Validates that the given filename is a sub path of the node path and then
     * returns a File pointing at the following path.
     * 
     * @param filename
     *            the node relative filename
     * @return a file pointing to the node relative path.
     */
    public static File getFileForPath(String filename)
    {
        File home = new File(getString("nodePath"));
        File abs = new File(home, filename);
        try
        {
            // Check that the file lays under the root node directory or throw
            // an exception
            String root = home.getCanonicalPath();
            String path = abs.getCanonicalPath();
            // The trailing separator stops a sibling such as "/n/ShareX" from matching root
            // "/n/Share"; e.g. filename "../x" under "/n/Share" canonicalises to "/n/x" and is
            // refused.
            String prefix = root.endsWith(File.separator) ? root : root
                    + File.separator;
            // A filename of "/" resolves to the root itself, which the equality test accepts.
            if (path.equals(root) || path.startsWith(prefix))
                return abs;
        }
        catch (IOException e)
        {
            // Invalid path throw Security exception for returning passed in
            // path
        }
        throw new SecurityException("Attempt to access illigal path");
    }

    public static URL getTaskAssignmentUrl()
    {
        try
        {
            return new URL(ConfigManager.getString("taskAssignmentUrl"));
        }
        catch (MalformedURLException e)
        {
            RuntimeException r = new RuntimeException(
                    "Malformed task assignment URL");
            r.initCause(e);
            throw r;
        }
    }

    public static URL getTaskCommunicationUrl()
    {
        try
        {
            return new URL(ConfigManager.getString("taskCommunicationUrl"));
        }
        catch (MalformedURLException e)
        {
            RuntimeException r = new RuntimeException(
                    "Malformed task communication URL");
            r.initCause(e);
            throw r;
        }
    }

    public static URL getFileSharingUrl()
    {
        try
        {
            URL taskAssignmentUrl = getTaskAssignmentUrl();
            // Without a node name no sharing URL can be formed, so null is returned.
            String nodeName = (String) config.get("nodeName");
            if (nodeName == null)
                return null;
            String result = taskAssignmentUrl.getProtocol() + "://"
                    + taskAssignmentUrl.getHost();
            // getPort returns -1 when the URL has no explicit port, so the port is appended only
            // when given.
            if (taskAssignmentUrl.getPort() != -1)
                result += ":" + taskAssignmentUrl.getPort();
            String encodedNodeName = URLEncoder.encode(nodeName, "utf8");
            encodedNodeName = encodedNodeName.replace("+", "%20");
            result += "/nodes/" + encodedNodeName + "/";
            return new URL(result);
        }
        catch (Exception e)
        {
            RuntimeException r = new RuntimeException(
                    "Malformed file sharing URL");
            r.initCause(e);
            throw r;
        }
    }

    public static void addConfigChangeListener(ConfigChangeListener listener)
    {
        configChangeListeners.add(listener);
    }

    private static void fireConfigChangeEvent()
    {
        // Listeners run on the thread that called setString, in the order they were added.
        for (ConfigChangeListener listener : configChangeListeners)
        {
            listener.configChanged();
        }
    }

    /**
     * Null-safe inequality, so setting an absent key to null, or a key to its current value, is
     * not a change.
     */
    private static boolean hasChanged(Object o1, Object o2)
    {
        if (o1 == null && o2 == null)
            return false;
        if (o1 == null && o2 != null)
            return true;
        if (o1 != null && o2 == null)
            return true;
        return !o1.equals(o2);
    }
}
