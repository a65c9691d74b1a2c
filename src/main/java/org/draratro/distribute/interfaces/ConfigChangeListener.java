package org.draratro.distribute.interfaces;

/**
 * ConfigChangeListener interface to implement for any class that wishes to
 * listen for a configuration change.
 */
public interface ConfigChangeListener
{
    /**
     * Called when any configuration change occurs
     */
    public abstract void configChanged();
}
