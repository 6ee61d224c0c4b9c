package com.dalrolia.collaboration.reroutemetadata;

/**
 * Define an object that contains the information needed to identify one
 * of the metadata values that need to be reset before the message is rerouted
 */
public class RerouteMetadata {

    /**
     * Name of the metadata key to reset before the message is rerouted.
     */
    private String name;
    private boolean prefix;

    public RerouteMetadata(String name) {

        this.name = name;
        this.prefix = false;
    }

    /**
     * The one-argument constructor is the same as passing false for prefix.
     */
    public RerouteMetadata(String name, boolean prefix) {

        this.name = name;
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public boolean isPrefix() {
        return prefix;
    }
}
