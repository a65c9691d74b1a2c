package org.draratro.distribute.interfaces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable allows saving and loading of the state of some objects.
 */
public interface Persistable
{
	/**
	 * Saves the object state to the output stream
	 * 
	 * @param dos
	 *            where to save the object
	 * @throws IOException
	 */
	public abstract void persist(DataOutputStream dos) throws IOException;

	/**
	 * Load a given state into the current object
	 * 
	 * @param dis
	 *            where to load the object from
	 * @throws IOException
	 */
	public abstract void resurrect(DataInputStream dis) throws IOException;
}
