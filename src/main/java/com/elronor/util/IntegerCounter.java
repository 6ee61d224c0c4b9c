package com.elronor.util;

/**
 * (integer) Counter utility class with gets and sets to value and increments and decrements by integer values 
 */
public class IntegerCounter 
{
	/**
	 * Not synchronized. Every change wraps silently on int overflow, and negative arguments
	 * reverse the direction.
	 */
	private int counter;

	/**
	 * Constructor sets counter to 0
	 *
	 */
	public IntegerCounter()
	{
		counter = 0;
	}
	
	public IntegerCounter(int initValue)
	{
		counter = initValue;
	}
	
	/**
	 * Increments counter one value
	 */
	public void incrementCounter()
	{
		counter++;
		
		return;
	}
	
	/**
	 * Alters counter by incrementValue number
	 * @param incrementValue value to increment counter by
	 */
	public void incrementCounter(int incrementValue)
	{
		counter += incrementValue;
		
		return;
	}
	
	/**
	 * Decrements counter by 1
	 */
	public void decrementCounter()
	{
		counter--;
		
		return;
	}
	
	/**
	 * Decrements counter by decrementValue
	 * @param decrementValue value to subtract from the counter
	 */
	public void decrementCounter(int decrementValue)
	{
		counter -= decrementValue;
		
		return;
	}
	
	/**
	 * Getter to get the counter value
	 * @return the value held by counter as integer
	 */
	public int getCounter()
	{
		return counter;
	}
}
