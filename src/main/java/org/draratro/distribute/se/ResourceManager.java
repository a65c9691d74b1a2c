package org.draratro.distribute.se;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * ResourceManager - Primary purpose provide a translation layer for
 * internationalisation and image loading
 * 
 */
public class ResourceManager implements Runnable
{
    private static final String bundleName = "org.draratro.distribute.se.resources";
    private static ResourceBundle resources;

    @Override
    public void run()
    {
        XMLResourceBundleControl control = new XMLResourceBundleControl();
        String language = ConfigManager.getString("Language");
        String country = ConfigManager.getString("Country");
        if (language == null)
        {
            language = Locale.getDefault().getLanguage();
            if (country == null)
            {
                country = Locale.getDefault().getCountry();
            }
        }

        if (country == null)
            Locale.setDefault(new Locale(language));
        else
            Locale.setDefault(new Locale(language, country));

        ConfigManager.setString("Country", country);
        ConfigManager.setString("Language", language);

        resources = ResourceBundle.getBundle(bundleName, control);
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * @param key
     *            the value used as the key for the lookup.
     * @return the translation for the given key.
     */
    public static String getString(String key)
    {
        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException e)
        {
            return "[" + key + "]";
        }
    }

    /**
     * @param filename
     *            the resource name.
     * @param width
     *            the width of the buffered image.
     * @param height
     *            the height of the buffered image.
     * @return The image stored in a buffered image of the given size
     *         translated.
     */
    public static Image getCenteredImage(String filename, int width, int height)
    {
        Image image = getImage(filename);
        BufferedImage buffered = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        int x = (width - image.getWidth(null)) / 2;
        int y = (height - image.getHeight(null)) / 2;
        buffered.createGraphics().drawImage(image, x, y, null);
        return buffered;
    }

    /**
     * @param filename
     *            the resources
     * @return the image
     */
    public static Image getImage(String filename)
    {
        return getImageIcon(filename).getImage();
    }

    /**
     * @param filename
     *            the resources
     * @return the ImageIcon
     */
    public static ImageIcon getImageIcon(String filename)
    {
        URL resource = ResourceManager.class.getResource(filename);
        return new ImageIcon(resource);
    }
}
