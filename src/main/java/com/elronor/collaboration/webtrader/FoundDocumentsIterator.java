package com.elronor.collaboration.webtrader;

import java.util.Iterator;

/**
 * Iterates the documents of found metadata items, resolving each item's document only when it
 * is reached. Removal is not supported, as for the FoundDocuments collection itself.
 */
public class FoundDocumentsIterator implements Iterator<Document>
{
	private final Iterator<DocumentMetadataItem> items;

	public FoundDocumentsIterator(Iterator<DocumentMetadataItem> items)
	{
		this.items = items;
	}

	@Override
	public boolean hasNext()
	{
		return items.hasNext();
	}

	@Override
	public Document next()
	{
		return items.next().getDocument();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
