/*
 * Holds a Vector that can write itself to a binary stream as an int element count followed by a
 * one-byte type tag and value for each element. Only String, Integer, Long, Persistable and null
 * elements are supported. Reading rebuilds each Persistable element by class name.
 */
package org.draratro.distribute.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.draratro.distribute.interfaces.Persistable;

public class PersistableVector extends Vector implements Persistable {
	private static final long serialVersionUID = 1;
	
	/**
	 * These tags are written as single bytes, and persist() and resurrect() must agree on every
	 * value.
	 */
	private final static int NULL = 0;
	private final static int INTEGER = 1;
	private final static int LONG = 2;
	private final static int STRING = 3;
	private final static int PERSISTABLE = 4;
	
	public void persist(DataOutputStream os) throws IOException {
		int sz = size();
		os.writeInt(sz);
		for (int i = 0; i < sz; i++) {
			Object o = elementAt(i);
			// each element is written as a type tag followed by its value
			if (o instanceof String) {
				os.writeByte(STRING);
				os.writeUTF((String)o);
			} else if (o instanceof Integer) {
				os.writeByte(INTEGER);
				os.writeInt(((Integer)o).intValue());
			} else if (o instanceof Long) {
				os.writeByte(LONG);
				os.writeLong(((Long)o).longValue());
			} else if (o instanceof Persistable) {
				os.writeByte(PERSISTABLE);
				// the class name lets resurrect() create the instance again
				os.writeUTF(o.getClass().getName());
				((Persistable)o).persist(os);
			} else if (o == null) {
				os.writeByte(NULL);
			} else {
				// An unsupported element stops writing after earlier elements are already in the
				// stream.
				throw new IOException("Cannot persist object of type " + o.getClass().getName());
			}
		}
	}

	/**
	 * Read elements are appended after any elements the vector already holds.
	 */
	public void resurrect(DataInputStream is) throws IOException {
		int sz = is.readInt();
		for (int i = 0; i < sz; i++) {
			Object o;
			byte kind = is.readByte();
			if (kind == NULL) {
				o = null;
				addElement(o);
			} else if (kind == INTEGER) {
				o = new Integer(is.readInt());
				addElement(o);
			} else if (kind == LONG) {
				o = new Long(is.readLong());
				addElement(o);
			} else if (kind == STRING) {
				o = is.readUTF();
				addElement(o);
			} else if (kind == PERSISTABLE) {
				String cn = is.readUTF();
				try {
					// The class is loaded without initialization, through this class's loader.
					Class c = Class.forName(cn, false, PersistableVector.class.getClassLoader());
					if (!Persistable.class.isAssignableFrom(c)) {
						throw new IOException("Class " + cn + " is not Persistable");
					}
					// Needs an accessible no-argument constructor, such as the one FileDetails
					// has.
					o = c.newInstance();
					((Persistable)o).resurrect(is);
					addElement(o);
				} catch (IOException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new IOException("Exception " + ex.toString());
				}
			} else {
				throw new IOException("Unknown type " + kind);
			}
		}
	}
}
