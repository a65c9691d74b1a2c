/*
 * Makes ResourceBundle.getBundle look for XML properties files only, building each candidate
 * bundle with XMLResourceBundle.
 */
package org.draratro.distribute.se;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * XMLResourceBundleControl - Use to extend the Resource Bundle control to load
 * xml property files
 */
public class XMLResourceBundleControl extends ResourceBundle.Control
{
    private static String XML = "xml";

    @Override
    public List<String> getFormats(String baseName)
    {
        // Only this format is offered, so getBundle never asks for class or .properties bundles.
        return Collections.singletonList(XML);
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale,
            String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException
    {
        if ((baseName == null) || (locale == null) || (format == null)
                || (loader == null))
        {
            throw new NullPointerException();
        }

        ResourceBundle bundle = null;
        if (!format.equals(XML))
        {
            // Returning null tells getBundle there is no bundle for this locale, so it moves to
            // the next candidate.
            return bundle;
        }
        else
        {
            String bundleName = toBundleName(baseName, locale);
            // E.g. base "a.b.res" with locale en_GB gives "a.b.res_en_GB", then resource
            // "a/b/res_en_GB.xml".
            String resourceName = toResourceName(bundleName, format);

            URL url = loader.getResource(resourceName);

            if (url == null)
            {
                return bundle;
            }

            URLConnection urlc = url.openConnection();
            if (urlc == null)
            {
                return bundle;
            }

            if (reload)
            {
                // On reload caching is turned off so an edited file is read afresh.
                urlc.setUseCaches(false);
            }

            InputStream stream = urlc.getInputStream();
            if (stream == null)
            {
                return bundle;
            }
            BufferedInputStream bis = new BufferedInputStream(stream);
            try
            {
                bundle = new XMLResourceBundle(bis);
            }
            finally
            {
                // The stream is closed even if parsing throws, and the IOException then reaches
                // getBundle.
                bis.close();
            }
        }
        return bundle;
    }
}
