/*
 * Describes one file entry by its name, whether it is a directory, its last-modified time and its
 * length, and writes or reads these four fields as binary data.
 */
package org.draratro.distribute.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.draratro.distribute.interfaces.Persistable;

public class FileDetails implements Persistable {
	private static final long serialVersionUID = 1;

	private String name;
	private boolean isDirectory;
	private long lastModified;
	private long length;
	
	/**
	 * The empty constructor lets code create an instance by reflection and then fill it through
	 * resurrect().
	 */
	public FileDetails() {}
	
	public FileDetails(String name, boolean isDirectory, long lastModified, long length) {
		this.name = name;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		this.length = length;
	}
	
	public String getName() {
		return name;
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	public long getLastModified() {
		return lastModified;
	}
	public long getLength() {
		return length;
	}
	
	/**
	 * Writes the fields in a fixed order (name, flag, time, length); resurrect() must read them in
	 * the same order.
	 */
	public void persist(DataOutputStream os) throws IOException {
		os.writeUTF(getName());
		os.writeBoolean(isDirectory());
		os.writeLong(getLastModified());
		os.writeLong(getLength());
	}

	public void resurrect(DataInputStream is) throws IOException {
		this.name = is.readUTF();
		this.isDirectory = is.readBoolean();
		this.lastModified = is.readLong();
		this.length = is.readLong();
	}
}
