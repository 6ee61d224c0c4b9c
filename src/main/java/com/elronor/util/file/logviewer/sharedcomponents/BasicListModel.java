package com.elronor.util.file.logviewer.sharedcomponents;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its items in the order they were added, and can move an item up or
 * down.
 */
public class BasicListModel extends AbstractListModel
{
	private final ArrayList data = new ArrayList();

	public int getSize()
	{
		return data.size();
	}

	public Object getElementAt(int index)
	{
		return data.get(index);
	}

	public void add(Object object)
	{
		data.add(object);
		fireIntervalAdded(this, data.size() - 1, data.size() - 1);
	}

	public void addAll(Collection collection)
	{
		if (collection.isEmpty())
		{
			return;
		}
		int first = data.size();
		data.addAll(collection);
		fireIntervalAdded(this, first, data.size() - 1);
	}

	public Object remove(int index)
	{
		Object removed = data.remove(index);
		fireIntervalRemoved(this, index, index);
		return removed;
	}

	/**
	 * Swaps the item at index with the one before it.
	 */
	public void moveUp(int index)
	{
		data.add(index - 1, data.remove(index));
		fireContentsChanged(this, index - 1, index);
	}

	/**
	 * Swaps the item at index with the one after it.
	 */
	public void moveDown(int index)
	{
		data.add(index + 1, data.remove(index));
		fireContentsChanged(this, index, index + 1);
	}

	/**
	 * @return a copy of the items, in order
	 */
	public ArrayList getAll()
	{
		return new ArrayList(data);
	}
}
