/*
 * Hands out elements in a repeating cycle over a private linked-list copy of the given elements,
 * and restarts the iterator whenever it runs out. Every add or remove that changes the list
 * rebuilds the iterator, so the cycle then starts again from the first element. All methods
 * synchronize on the instance, and getElements returns a copy, so callers never touch the list
 * being iterated.
 */
package com.dalrolia.haboob.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class RoundRobin<T> implements IElementsDistributor<T> {

    private Collection<T> objects;
    private Iterator<T> iterator;
    
    public RoundRobin() {
        this(new LinkedList<T>());
    }
    
    public RoundRobin(T[] objects) {
        this(Arrays.asList(objects));
    }
    
    public RoundRobin(Collection<T> objects) {
        this.objects = new LinkedList<T>(objects);
        reset();
    }
        
    public synchronized T getNext(){
        // An empty distributor throws NoSuchElementException rather than returning null.
        if (isEmpty()) throw new NoSuchElementException();
        // For example, with elements A and B, calls return A, then B; the exhausted iterator is
        // then replaced, and A comes next.
        if (!iterator.hasNext()) reset();
        return iterator.next();
    }

    public synchronized boolean add(T object) {
        boolean collectionChanged = objects.add(object);
        if (collectionChanged) { reset(); }
        return collectionChanged;
    }
    
    public synchronized boolean remove(T object) {
        boolean collectionChanged = objects.remove(object);
        if (collectionChanged) { reset(); }
        return collectionChanged;
    }
    
    public synchronized int size() {
        return objects.size();
    }
            
    public synchronized void reset() {
        iterator = objects.iterator();
    }

    public synchronized boolean contains(T object) {
        return objects.contains(object);
    }
    
    public synchronized boolean isEmpty(){
        return objects.isEmpty();
    }
    
    public synchronized Collection<T> getElements() {
        return new LinkedList<T>(objects);
    }
}
