package org.draratro.distribute.interfaces;

/*
 * This interface specifies that the implementing class must be able to take no inputs and generate one output
 */
public interface Generator extends Transferer
{
	/*
	 * This outputs a object when the method is called
	 */
	public abstract Object generate() throws Exception;
}
