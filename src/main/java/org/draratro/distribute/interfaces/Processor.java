package org.draratro.distribute.interfaces;

/*
 * This interface specifies the implementing class must be able to process one object and does not produce any output
 */
public interface Processor extends Transferer
{
	/*
	 * This method takes in an object and does not produce any output
	 */
	public abstract void process(Object o) throws Exception;
}
