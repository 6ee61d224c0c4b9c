package com.elronor.xml.tree;

import com.elronor.util.StringConstant;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Maps child element names to order numbers. The TreeMap is keyed by name, so iteration runs
 * alphabetically, not by sequence.
 */
public class SequenceMap
{
	private TreeMap _sequenceMap = new TreeMap();

	///// Methods /////
	public SequenceMap()
	{
	}

	/**
	 * Adds a child element name to the map.
	 *
	 * @param elementName Child element name to be added to this map.
	 */
	public void addSequence(StringConstant elementName)
	{
		addSequence(elementName.getValue());
	}

	/**
	 * Adds a child element name to the map.
	 *
	 * @param elementName Child element name to be added to this map.
	 */
	public void addSequence(String elementName)
	{
		// Starts at -1 so that the first name added gets 0.
		int sequence = -1;
		Iterator it = elementNameIterator();
		while (it.hasNext())
		{
			String siblingName = (String) it.next();
			// Scans every entry on each add. Example: with A=0 and B=1, adding C gives 2, while
			// re-adding A counts A's own value and gives A=2, after B.
			sequence = Math.max(sequence, getSequence(siblingName));
		}
		sequence++;

		putSequence(elementName, sequence);
	}

	/**
	 * Associate the specidied value with the specified key in this map.
	 * If the map previously contained a mapping for this key, the old value
	 * is replaced.
	 *
	 * @param elementName Child element name to be added to this map.
	 * @param sequence Sequence to be set for the specified child.
	 *
	 * @return previous value associated with specified key, or -1
	 *         if there was no mapping for the key. (A return value of -1
	 *         do not necessarily indicate that the previous value was -1,
	 *         It is also possible that the map previously contained a mapping
	 *         for the key. to be -1.)
	 */
	public int putSequence(StringConstant elementName, int sequence)
	{
		return putSequence(elementName.getValue(), sequence);
	}

	/**
	 * Associate the specidied value with the specified key in this map.
	 * If the map previously contained a mapping for this key, the old value
	 * is replaced.
	 *
	 * @param elementName Child element name to be added to this map.
	 * @param sequence Sequence to be set for the specified child.
	 *
	 * @return previous value associated with specified key, or -1
	 *         if there was no mapping for key. (A return value of -1
	 *         do not necessarily indicate that the previous value was -1,
	 *         It is also possible that the map previously contained a mapping
	 *         for the key. to be -1.)
	 */
	public int putSequence(String elementName, int sequence)
	{
		// A name that is already present is given the new value, so two names can end up sharing a
		// sequence.
		return getSequenceValue(_sequenceMap.put(elementName, sequence));
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 * Returns the sequence associated with the specified element name,
	 * or -1 if there was no mapping for the key.
	 * (A return value of -1 do not necessarily indicate that there
	 * is no mapping for the key; it is also possible that the value
	 * was -1.)
	 *
	 * @param elementName Child element name to be associated with this sequence.
	 */
	public int removeSequence(StringConstant elementName)
	{
		return removeSequence(elementName.getValue());
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 * Returns the sequence associated with the specified element name,
	 * or -1 if there was no mapping for the key.
	 * (A return value of -1 do not necessarily indicate that there
	 * is no mapping for the key; it is also possible that the value
	 * was -1.)
	 *
	 * @param elementName Child element name to be associated with this sequence.
	 */
	public int removeSequence(String elementName)
	{
		// Removal does not renumber. The gap stays, and later adds still go past the highest
		// remaining value.
		return getSequenceValue(_sequenceMap.remove(elementName));
	}

	/**
	 * Returns the value associated with the specified key,
	 * or -1 if there was no mapping for the key.
	 * (A return value of -1 do not necessarily indicate that there
	 * is no mapping for the key; it is also possible that the value
	 * was -1.)
	 *
	 * @param elementName Child element name to be associated with this sequence.
	 */
	public int getSequence(StringConstant elementName)
	{
		return getSequence(elementName.getValue());
	}

	/**
	 * Returns the value associated with the specified key,
	 * or -1 if there was no mapping for the key.
	 * (A return value of -1 do not necessarily indicate that there
	 * is no mapping for the key; it is also possible that the value
	 * was -1.)
	 *
	 * @param elementName Child element name to be associated with this sequence.
	 */
	public int getSequence(String elementName)
	{
		return getSequenceValue(_sequenceMap.get(elementName));
	}

	/**
	 * Returns the name of the element mapped to the specified sequence,
	 * or null if no element has that sequence.
	 *
	 * @param sequence Sequence to look up.
	 */
	public String getElementNameAt(int sequence)
	{
		Iterator it = elementNameIterator();
		while (it.hasNext())
		{
			String elementName = (String) it.next();
			if (getSequence(elementName) == sequence)
			{
				// If several names share a sequence, the alphabetically first one is returned.
				return elementName;
			}
		}

		return null;
	}

	public boolean containsElement(StringConstant elementName)
	{
		return containsElement(elementName.getValue());
	}

	public boolean containsElement(String elementName)
	{
		return _sequenceMap.containsKey(elementName);
	}

	public boolean containsSequence(int sequence)
	{
		// The int is boxed to Integer to match the stored values.
		return _sequenceMap.containsValue(sequence);
	}

	public int size()
	{
		return _sequenceMap.size();
	}

	public Iterator elementNameIterator()
	{
		return _sequenceMap.keySet().iterator();
	}


	///// Helper methods /////
	private int getSequenceValue(Object sequence)
	{
		// A null value (no mapping) and a non-Integer value both map to -1.
		if ((sequence != null) && (sequence instanceof Integer))
		{
			return ((Integer) sequence).intValue();
		}
		else
		{
			return -1;
		}
	}
}
