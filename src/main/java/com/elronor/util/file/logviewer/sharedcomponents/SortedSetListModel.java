/*
 * Swing list model that holds its entries in ascending natural order without duplicates, so the
 * elements must be mutually comparable. Binary search over a linked list finds each insertion
 * point. Bulk updates report changes as a rewritten head range plus an added or removed tail
 * range, not as per-element positions. The index-array methods split the contents into a kept part
 * and a returned part, which the selection actions pass on to another model.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractListModel;

public class SortedSetListModel extends AbstractListModel
{
	private LinkedList data = new LinkedList();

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
		int index = Collections.binarySearch(data, object);

		if (index < 0)
		{
			// For a missing item, binarySearch returns -(insertion point) - 1; for example, -3
			// becomes insertion point 2.
			index = (index + 1) * -1;
			data.add(index, object);

			int newIndex = data.size() - 1;
			fireIntervalAdded(this, newIndex, newIndex);
			fireContentsChanged(this, index, index);
		}
	}

	public void addAll(Collection collection)
	{
		if (collection.isEmpty())
			return;

		// An empty model takes the whole collection and sorts it once, instead of inserting one
		// item at a time.
		if (data.isEmpty())
		{
			data.addAll(collection);
			Collections.sort(data);

			fireIntervalAdded(this, 0, data.size() - 1);
		}
		else
		{
			int startTailIndex = data.size() - 1;
			boolean changed = privateAddAll(collection);

			if (changed)
			{
				int endTailIndex = data.size() - 1;

				// Example: a model with 4 entries gaining 2 new ones fires changed over 0..3 and
				// added over 4..5.
				fireContentsChanged(this, 0, startTailIndex);
				fireIntervalAdded(this, startTailIndex + 1, endTailIndex);
			}
		}
	}

	private boolean privateAddAll(Collection collection)
	{
		boolean changed = false;

		Iterator iterator = collection.iterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			int index = Collections.binarySearch(data, object);

			if (index < 0)
			{
				index = (index + 1) * -1;
				data.add(index, object);

				changed = true;
			}
		}

		return changed;
	}

	public Object remove(int index)
	{
		if (index >= data.size())
			return null;

		Object object = data.remove(index);
		fireIntervalRemoved(this, index, index);

		return object;
	}

	public HashSet getAll()
	{
		return new HashSet(data);
	}

	public void retainAll(Collection collection)
	{
		int startTailIndex = data.size() - 1;
		boolean changed = data.retainAll(collection);

		if (changed)
		{
			int endTailIndex = data.size() - 1;

			fireContentsChanged(this, 0, endTailIndex);
			fireIntervalRemoved(this, endTailIndex + 1, startTailIndex);
		}
	}

	public Collection retainAll(int[] selectedIndices)
	{
		// Assumes selectedIndices is sorted in ascending order

		int startTailIndex = data.size() - 1;

		// The old list becomes the return value. The selected rows are pulled out of it into a
		// fresh list, leaving only the unselected rows behind.
		LinkedList removed = data;
		data = new LinkedList();

		// Walking the indices from last to first keeps the lower indices valid during removal; for
		// example, [1, 3] removes index 3 and then index 1.
		for (int i = selectedIndices.length - 1; i >= 0; i--)
		{
			Object object = removed.remove(selectedIndices[i]);
			data.add(object);
		}

		// Reverse extraction leaves the kept rows in descending order, so they are sorted again
		// here.
		Collections.sort(data);

		int endTailIndex = data.size() - 1;

		if (endTailIndex < startTailIndex)
			fireIntervalRemoved(this, endTailIndex + 1, startTailIndex);
		fireContentsChanged(this, 0, endTailIndex);

		return removed;
	}

	public Collection removeAll(int[] selectedIndices)
	{
		// Assumes selectedIndices is sorted in ascending order

		int startTailIndex = data.size() - 1;
		Collection removed = new ArrayList(selectedIndices.length);

		for (int i = selectedIndices.length - 1; i >= 0; i--)
		{
			Object object = data.remove(selectedIndices[i]);
			removed.add(object);
		}

		int endTailIndex = data.size() - 1;

		if (!removed.isEmpty())
		{
			fireIntervalRemoved(this, endTailIndex + 1, startTailIndex);
			fireContentsChanged(this, 0, endTailIndex);
		}

		return removed;
	}

	public void clear()
	{
		if (data.isEmpty())
			return;

		int tailIndex = data.size() - 1;
		data.clear();

		fireIntervalRemoved(this, 0, tailIndex);
	}

	public void set(HashSet newData)
	{
		clear();
		addAll(newData);
	}

	public SortedSetListModel copy()
	{
		SortedSetListModel newModel = new SortedSetListModel();
		// LinkedList.clone is shallow, so the copy has its own list but shares the element
		// objects.
		newModel.data = (LinkedList) data.clone();

		return newModel;
	}

	public boolean remove(Object object)
	{
		return data.remove(object);
	}

	public Collection retain(Object object)
	{
		boolean wasRemoved = data.remove(object);

		// Every other entry is handed back, and the model keeps at most this one object.
		Collection removed = data;
		data = new LinkedList();

		if (wasRemoved)
			data.add(object);

		return removed;
	}
}
