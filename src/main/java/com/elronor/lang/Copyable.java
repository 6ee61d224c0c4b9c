package com.elronor.lang;

/**
 * <code>Copyable</code> provides a standard method for obtaining a copy of
 * an object.
 */
public interface Copyable<T>
{
	/**
	 * Creates a copy of the object.
	 *
	 * @return  a equal copy of the original object.
	 */
	public T copy();

	/**
	 * @param t  a copy of the original object.
	 */
	public void copyInto(T t);
}
