package com.dalrolia.webservices.dynamicprovider;

/**
 * The class that implements an operation of a dynamic provider service.
 */
public class DynamicProviderOperationImplementation
{
    private String className;

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }
}
