package com.elronor.webservices.collaboration.metadatadoc.ebxml;

/**
 * A schema an ebXML payload conforms to: location, optional namespace and version.
 */
public class Schema
{
    private String location;
    private String namespace;
    private String version;

    public Schema(String location, String namespace, String version)
    {
        this.location = location;
        this.namespace = namespace;
        this.version = version;
    }

    public String getLocation()
    {
        return location;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getVersion()
    {
        return version;
    }
}
