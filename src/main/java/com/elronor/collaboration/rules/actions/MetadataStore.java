/*
 * Holds a metadata map for persistence and copying. The no-argument constructor starts with an
 * empty HashMap, while the Map constructor keeps the caller's map object itself. A copy merges
 * this store's entries into the target's map.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.util.HashMap;
import java.util.Map;

public class MetadataStore extends AbstractPersistableObject implements Copyable {
    private Map metadata;

    public MetadataStore() {
        super();

        this.metadata  =  new HashMap();
    }

    public Object copy() {
        Object theCopy  =  new MetadataStore();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object anObject) {
        if (anObject == null) {
            return;
        }

        MetadataStore theCopy  =  (MetadataStore) anObject;

        // putAll adds to the target's map: keys found only in the target remain, and shared keys
        // take this store's values.
        theCopy.metadata.putAll(this.metadata);
    }

    public MetadataStore(Map metadata) {
        super();

        // Only this constructor checks for null; setMetadata stores whatever it is given.
        if (metadata == null) {
            throw new IllegalArgumentException("metadata is null");
        }

        this.metadata  =  metadata;
    }

    public Map getMetadata() {
        return this.metadata;
    }

    public void setMetadata(Map metadata) {
        this.metadata = metadata;
    }
}
