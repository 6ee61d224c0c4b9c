/*
 * Defines three fixed executive statuses, each carrying only its text. Equality and hashing use
 * that text, not identity, so a copy or a deserialized instance equals the matching constant.
 */
package com.dalrolia.cluster.legacy.executive;

import java.io.Serializable;

/**
 * <code>Status</code> is a type-safe enumeration representing the status of an executive.
 * 
 */
public class Status implements Serializable {

    public static final Status STARTING = new Status("Starting");

    public static final Status RUNNING = new Status("Running");

    public static final Status NOT_RUNNING = new Status("NotRunning");

    private final String status;

    private Status(String status) {
        this.status = status;
    }

    /**
     * Copies another status through its toString text, for example a copy of RUNNING holds
     * "Running" and equals RUNNING.
     */
    public Status(Status status) {
        this.status = status.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && status.equals(((Status) o).status);
    }

    @Override
    public int hashCode() {
        return status.hashCode();
    }

    @Override
    public String toString() {
        return status;
    }
}
