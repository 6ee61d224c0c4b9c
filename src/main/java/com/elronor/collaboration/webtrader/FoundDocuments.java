/*
 * Exposes a collection of metadata items as a collection of their documents. size and isEmpty
 * answer from the item collection alone. Iteration wraps the item iterator in
 * FoundDocumentsIterator. contains, containsAll and toArray build a fresh Vector from every item's
 * document on each call. Each mutating method throws UnsupportedOperationException.
 */
package com.elronor.collaboration.webtrader;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Read-only collection of the documents referenced by a collection of metadata items.
 * Documents are resolved one by one through the iterator, so a large result
 * does not have to be processed into a List unless that is needed.
 *
 */
public class FoundDocuments implements Collection<Document>
{
	/**
	 * Kept by reference, so later changes to the caller's collection show through this view.
	 */
	private Collection<DocumentMetadataItem> metadataItems;

	public FoundDocuments(Collection<DocumentMetadataItem> metadataItems)
	{
		this.metadataItems = metadataItems;
	}

	@Override
	public boolean add(Document o)
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public boolean addAll(Collection<? extends Document> c)
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public boolean contains(Object o)
	{
		// Rejects non-Document arguments before paying for getVector.
		if (!(o instanceof Document))
			return false;
		return getVector().contains((Document)o);
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		// Builds the full document list on every call, at a cost proportional to the item count.
		return this.getVector().containsAll(c);
	}

	@Override
	public boolean isEmpty()
	{
		return this.metadataItems.isEmpty();
	}

	@Override
	public Iterator<Document> iterator()
	{
		return new FoundDocumentsIterator(this.metadataItems.iterator());
	}

	@Override
	public boolean remove(Object o)
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public int size()
	{
		// Counts items, not distinct documents: two items for the same document count twice.
		return this.metadataItems.size();
	}

	@Override
	public Document[] toArray()
	{
		if (this.size() == 0)
			return new Document[]{};
		return this.getVector().toArray(new Document[this.size()]);
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		// With no items the caller's array is returned as given.
		if (this.size() == 0)
			return a;
		return this.getVector().toArray(a);
	}

	private Vector<Document> getVector()
	{
		// Each getDocument call goes through the item's state manager, which may load that
		// document.
		Vector<Document> docs = new Vector<Document>(this.size());
		for (DocumentMetadataItem item : this.metadataItems)
			docs.add(item.getDocument());
		return docs;
	}
}
