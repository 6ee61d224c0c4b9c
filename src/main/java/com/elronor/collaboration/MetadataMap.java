package com.elronor.collaboration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection of message metadata.  This class is not thread safe.
 * 
 */
public class MetadataMap  {
	/**
	 * The map holds one entry per exact, case-sensitive name. Adding a Metadata whose name is
	 * already present replaces the earlier entry.
	 */
	private HashMap<String,Metadata> metadata = new HashMap<>();
	/**
	 * Gets the Metadata with the name requested.
	 * 
	 * @param name
	 *
	 * @return the Metadata object for this name if found.
	 */
	public Metadata get(String name) {
		// It returns null when no entry has that name.
		return metadata.get(name);
	}

	
	/**
	 * Adds the Metadata data member object to this map, keyed by its name.
	 */

	public void add(Metadata data) {
		metadata.put(data.getName(), data);
	}

	/**
	 * Adds the <code>Metadata</code> objects contained in the provided
	 * <code>Collection</code> to this map.
	 */
	public void addAll(java.util.Collection<Metadata> customData) {
		Metadata data = null;
		for (Metadata aCustomData : customData) {
			data = aCustomData;
			metadata.put(data.getName(), data);
		}
	}
	

    /**
    * Adds the <code>Metadata</code> objects contained in the provided
    * <code>MetadataMap</code> to this map.
    */
	public void addAll(MetadataMap metadata) {
		addAll(metadata.values());
	}
	

	/**
	 * Removes the <code>Metadata</code> objects contained in the provided
	 * <code>Collection</code> from this map.
	 */
	public void removeAll(Collection metadata) {
		for (Object aMetadata : metadata) {
			remove((Metadata) aMetadata);
		}
	}

	/**
	 * Removes the entry with the name of the provided
	 * <code>Metadata</code> from this map.
	 */
	public Metadata remove(Metadata data) {
		// Removal matches by name only. It removes whatever entry holds that name, even if it is a
		// different object, and returns that entry or null.
		return metadata.remove(data.getName());
	}
	/**
	 * Gets size of this map.
	 * @return  Integer representing size
	 */
	public int size() {
		return( metadata.size() );
	}
	/**
	 * Retrieves a Collection of <code>Metadata</code> objects stored in this
	 * map.
	 *
	 * @return Collection of <code>Metadata</code> objects
	 */
	public Collection<Metadata> values() {
		// This is the HashMap's live view. Removing through it removes from this map.
		return( metadata.values() );
	}
	
	/**
	 * Returns an iterator for the message metadata map.
	 *
	 * @return The iterator.
	 */
	public Iterator<Metadata> iterator() {
		return( metadata.values().iterator() );
	}
	/**
	 * Method to return the attributes in the map( Name + Value )
	 */
	public Map<String, String> toMap() {
		// A null prefix disables filtering, so every entry is copied.
		return toMap(null);
	}
	/**
	 * Method to return values from attributes in the map.
	 *  Note: it matches only on the name prefix , case sensitive
	 */
	public Map<String, String> toMap(String namePrefix) {
		java.util.Collection<Metadata> values = values();
		Map<String, String> map = new HashMap<String, String>( values.size() );
		for( Metadata metadata : values ) {
			// The prefix match is case-sensitive. An empty prefix matches every name.
			if (namePrefix != null && !metadata.getName().startsWith(namePrefix)) {
				continue;
			}
			map.put(metadata.getName(), metadata.getValue());
		}
		return map;
	}
	}
