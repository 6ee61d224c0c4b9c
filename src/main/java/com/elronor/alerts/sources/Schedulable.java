package com.elronor.alerts.sources;

/**
 * The Schedulable interface is implemented by classes that define
 * a method to be executed on a periodic basis.
 * 
 */
public interface Schedulable {

    /**
     * Execute the object and do the scheduled work.
     */
    void execute();
}
