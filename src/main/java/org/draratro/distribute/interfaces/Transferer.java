package org.draratro.distribute.interfaces;

/*
 * This interface is an abstract representation of a class that can represent a stage of a task
 */
public interface Transferer 
{
	/*
	 * This method returns the number of bytes this stage will take to process or generate
	 */
	public abstract long getStreamLength();
}
