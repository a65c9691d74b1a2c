/*
 * Serves one bundle's messages from an XML properties stream read fully in the constructor;
 * handleGetObject returns null for absent keys, letting ResourceBundle try parent bundles or throw
 * MissingResourceException.
 */
package org.draratro.distribute.se;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * XMLResourceBundle - Use to load the XML properties files included with a
 * library
 */
class XMLResourceBundle extends ResourceBundle
{
    private Properties props = new Properties();

    XMLResourceBundle(InputStream in) throws IOException
    {
        props.loadFromXML(in);
    }

    @Override
    protected Object handleGetObject(String key)
    {
        return props.getProperty(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return Collections.enumeration(props.stringPropertyNames());
    }
}
