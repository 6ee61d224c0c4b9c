/*
 * Prints the string value of each public field of MetadataDictionary, one per line, sorted
 * case-insensitively by inserting each value into a growing Vector.
 */
package com.elronor.collaboration;

import java.lang.reflect.Field;
import java.util.Vector;

public class MetadataDictionaryList implements MetadataDictionary
{
	public static void main(String[] args)
	{
		MetadataDictionaryList obj = new MetadataDictionaryList();
		Field[] fields = MetadataDictionary.class.getFields();
		Vector v = new Vector();
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				String sNew = fields[i].get(obj).toString();
				if (v.size() != 0)
				{
					boolean bAdded = false;
					for (int j = 0; j < v.size(); j++)
					{
						String sOld = (String)v.get(j);
						// The strict less-than puts each new value before the first entry that
						// sorts after it and after any equal ones, so "Action" lands before
						// "CoreId" and case-insensitive duplicates keep field order.
						if (sNew.toLowerCase().compareTo(sOld.toLowerCase()) < 0)
						{
							v.add(j, sNew);
							bAdded = true;
							break;
						}
					}
					if (!bAdded)
						v.add(sNew);
				}
				else
					v.add(sNew);
			}
			catch (IllegalAccessException e)
			{}
		}

		for (int i = 0; i < v.size(); i++)
		{
			System.out.println((String)v.get(i));
		}
	}

}
