package com.elronor.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Prints all available time zone IDs, one per line.
 */
public class ListTimeZones
{
	public static void main(String[] args)
	{
		Calendar cal     = Calendar.getInstance();
		TimeZone current = cal.getTimeZone();
		
		// IDs are printed in the order TimeZone.getAvailableIDs returns them.
		String[] tzarray = TimeZone.getAvailableIDs();
		
		for(int i=0; i < tzarray.length; i++){
			
			System.out.println(tzarray[i]);
		}
	}
}
