package com.elronor.api.metadata;

import java.util.HashMap;
import java.util.Map;

public class MetadataBag implements Metadata {
    /**
     * Keyed by getName() at insertion time, so there is at most one item per name.
     */
    protected HashMap<String,MetadataItem> bundle = new HashMap<String,MetadataItem>();
    /**
     * May be null. Adjuncts form a chain searched after this bag's own items.
     */
    protected Metadata adjunct ; // for Metadata hierarchies and Attached Meta data (e.g. EDI data in attached file)
    
    
    public MetadataBag() {
        super();
    }
    
    public MetadataBag(Metadata presets) {
        super();
        copyFrom(presets);
    }

    public MetadataItem getMetadataItem(java.lang.String name) {
        final MetadataItem element = bundle.get(name);
        // Own items shadow adjunct items of the same name, and the lookup recurses down the whole
        // chain.
        if (element != null)
            return element;
        else if (hasAdjunct())
            return adjunct.getMetadataItem(name);
        else
            return null;
    }

    /**
     * see Metadata.getMetadaItem(String name, String value)
     */
    @Override
    public MetadataItem getMetadataItem(String name, String defaultValue) {
        // The default item is newly created and is not stored in the bag.
        final MetadataItem element = getMetadataItem(name);
        if (element != null)
            return element;
        else 
            return new SimpleMetadataItem(name,defaultValue);
        
    }

    /**
     * NOTE: this method focuses on desired side-effect in a "normal" Metadata Bag.
     * Extended (inherited classes) may throw exceptions if the supplied arguments has
     * the same name as another element.  This is a place where Extended classes may
     * chose to implement validation, but a base class should not be responsible for this.
     */
    public MetadataItem setMetadataItem(MetadataItem item) {
        // The item must be non-null. The bag keeps the item object itself, not a copy.
        return bundle.put(item.getName(),item);
    }
    
    public MetadataItem removeMetadataItem(java.lang.String name) {
        return bundle.remove(name);
    }
    
    public void addAdjunct(Metadata adjunct) {
        // Follows getAdjunct() to the last link and attaches there, so earlier links keep priority
        // in lookups.
        Metadata lastGood = this;
        while (lastGood.getAdjunct() != null)
            lastGood = lastGood.getAdjunct();
        lastGood.setAdjunct(adjunct);
    }

    public Metadata setAdjunct(Metadata adjunct) {
        final Metadata existingAdjunct = this.adjunct;
        this.adjunct = adjunct;
        return existingAdjunct;
    }
    
    public Metadata getAdjunct() {
        return adjunct;
    }

    
    public Metadata removeAdjunct() {
        return setAdjunct(null);
    }
    
    public boolean hasAdjunct() {
        return adjunct != null;
    }

    /**
     * This implementation returns MetadataItem[] based on HashMap.values().
     * If nothing is discovered, then an empty array is returned.
     */
    public MetadataItem[] getMetadataItems() {
        // Sized exactly to the map, so toArray fills this array instead of allocating another.
        final MetadataItem[] result = new MetadataItem[bundle.size()];
        bundle.values().toArray(result);
        return  result; // HashMap.values() always returns a non-null value.
    }

    /**
     * see Metadata.getValidMetadataItemNames();
     */
    public String[] getValidMetadataItemNames() {
        return null; // this implementation does not contain any constraints.
    }
    
    
    public void clearMetadataItems() {
        bundle.clear();
    }
    
    public void clearAll() {
        clearMetadataItems();
        removeAdjunct();
    }

    /**
     * @return Metadata size, this DOES NOT include the size of the Adjunct.
     * @see {@link #deepSize() }
     */
    public int size() {
        return bundle.size();
    }
    
    public int deepSize() {
        // Only one level: uses the adjunct's size(), not its deepSize().
        return (hasAdjunct() ? adjunct.size() : 0) + size();
    }
    
    public boolean isEmpty() {
        for (Metadata link = this; link != null; link = link.getAdjunct())
            if (link.size() != 0)
                return false;
        return true;
    }

    public int copyFrom(Metadata source) {
        // Only the source's own items are copied, not its adjunct. Returns the source count even
        // when items are rejected: 5 offered with 2 rejected still returns 5.
        final MetadataItem[] array = source.getMetadataItems();
        for (int i=0;i<array.length;i++) {
            try {
               setMetadataItem(array[i]); 
            } catch (IllegalArgumentException conflictException) {
            // items rejected by this bag are skipped.
            }
        }        
        return array.length;
    }

    /**
     * Copies a map containing key/value pairs into MetadataBag. Entries that
     * cause a failure are skipped.
     * 
     * @param source
     * @return count of elements copied
     */
    public int copyFrom(Map<String,String> source) {
        // Unlike copyFrom(Metadata), counts only accepted entries. For example, {ContentMimeType,
        // Foo} into a CorePayloadMetadataBag returns 1.
        if (source.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (Map.Entry <String,String> entry : source.entrySet()) {
            try {
                setMetadataItem(new SimpleMetadataItem(entry.getKey(),entry.getValue()));
                count ++;
            } catch (ClassCastException badNameOrValue) {
                // shouldn't happen
            } catch (IllegalArgumentException conflictException) {
            // items rejected by this bag are skipped.
            }
        }        
        return count;
    }

    /**
     * Copies to a map keyed by name.  The Map is being used as a utility collection,
     * nothing in the Map should be assumed permanent.  Copies MetadataItems. 
     * 
     * Adjunct items are copied first, so items of this bag replace those
     * with the same name.
     * @param destination
     */
    public void copyTo(Map<String,MetadataItem> destination, boolean deep) {
        // The adjunct must be a MetadataBag or the cast throws. Adjunct items are put first so
        // this bag's items overwrite them.
        if (deep && hasAdjunct())
            ((MetadataBag)getAdjunct()).copyTo(destination,deep);
        // Puts this bag's item objects themselves into the destination.
        destination.putAll(bundle);
    }

    public boolean equals(Object another) {
        if (another == this)
            return true;
        else if (!(another instanceof Metadata))
            return false;
        Metadata other = (Metadata) another;
        // Only own items are compared; adjuncts take no part in equality.
        MetadataItem[] thisNameList = getMetadataItems();
        MetadataItem[] otherNameList = other.getMetadataItems();
        if (thisNameList.length != otherNameList.length)
            return false;
        final HashMap<String,MetadataItem> otherItems = new HashMap<String,MetadataItem>();
        for (int i=otherNameList.length;i-->0;)
            otherItems.put(otherNameList[i].getName(), otherNameList[i]);
        for (int i=thisNameList.length;i-->0;) {
            final MetadataItem match = otherItems.get(thisNameList[i].getName());
            if (match == null || ! match.equals(thisNameList[i]) || ! thisNameList[i].equals(match))
                return false;
        }
        return true;
    }

    /**
     * Creates a new instance of the current Metadata class, copies the items
     * from the original into it and clones the adjunct, if any.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value="CN_IDIOM_NO_SUPER_CALL",
            justification="super.clone() not called intentionally"
            )
    public Object clone() throws CloneNotSupportedException {
        Metadata newOne = null;
        try {
            // Needs an accessible no-arg constructor. Any failure is reported as
            // CloneNotSupportedException.
            newOne = (Metadata)getClass().newInstance();
        } catch (Exception e) {
            throw new CloneNotSupportedException("New instance of '"+getClass().getName()+"' could not be created.");
        }
        // Items are shared with the original. The adjunct is cloned recursively, so the whole
        // chain is duplicated.
        newOne.copyFrom(this);
        if (hasAdjunct())
            newOne.setAdjunct((Metadata)getAdjunct().clone());
        return newOne;
    }

    
}
