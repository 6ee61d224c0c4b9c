package com.elronor.webservices.collaboration.metadatadoc.ebxml;

/**
 * A named property of an ebXML message or payload part.
 */
public class Property
{
    private String name;
    private String value;

    public Property(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
