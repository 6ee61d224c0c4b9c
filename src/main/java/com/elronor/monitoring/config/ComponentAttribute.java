package com.elronor.monitoring.config;

/**
 * A monitored attribute of a component, with its description.
 */
public class ComponentAttribute
{
    private final String description;

    public ComponentAttribute(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
