/*
 * Contract for a source that hands out elements one at a time from a changeable set, and that
 * supports membership queries and a restart.
 */
package com.dalrolia.haboob.util;

import java.util.Collection;

public interface IElementsDistributor<T> {
    
    public T getNext();
    
    public boolean add(T object);
    
    public boolean remove(T object);
    
    public void reset();
    
    public boolean contains(T object);
    
    public boolean isEmpty();
    
    public Collection<T> getElements();
    
    public int size();
}
