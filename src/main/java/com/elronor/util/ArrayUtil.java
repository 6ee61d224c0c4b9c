package com.elronor.util;

/**
 * Helpers for object arrays.
 */
public class ArrayUtil
{
	private ArrayUtil()
	{
	}

	/**
	 * Tells whether the array holds an element equal to value; a null array holds nothing.
	 */
	public static boolean contains(Object[] array, Object value)
	{
		if (array == null)
		{
			return false;
		}
		for (Object element : array)
		{
			if (element == null ? value == null : element.equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Like this: [a, b, c] with the given separator in place of ", ". A null array gives "null".
	 */
	public static String toString(Object[] array, String separator)
	{
		return array == null ? "null" : "[" + toStringWithoutBrackets(array, separator) + "]";
	}

	/**
	 * Like this: a,b,c with the given separator. A null array gives "null".
	 */
	public static String toStringWithoutBrackets(Object[] array, String separator)
	{
		if (array == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
			{
				sb.append(separator);
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}
}
