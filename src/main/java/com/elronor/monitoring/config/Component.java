/*
 * Holds a monitored component's description together with its attributes keyed by name.
 */
package com.elronor.monitoring.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A monitored component: its description and its attributes (ComponentAttribute) by name.
 */
public class Component
{
    private final String description;
    /**
     * A LinkedHashMap keeps attributes in the order they were added; getAttributes returns this
     * live map, so callers add attributes through it.
     */
    private final Map<String, ComponentAttribute> attributes = new LinkedHashMap<String, ComponentAttribute>();

    public Component(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public Map<String, ComponentAttribute> getAttributes()
    {
        return attributes;
    }
}
