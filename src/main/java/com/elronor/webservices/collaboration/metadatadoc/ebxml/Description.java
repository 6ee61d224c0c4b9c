package com.elronor.webservices.collaboration.metadatadoc.ebxml;

/**
 * A description of an ebXML payload in a given language.
 */
public class Description
{
    private String description;
    private String language;

    public Description(String description, String language)
    {
        this.description = description;
        this.language = language;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLanguage()
    {
        return language;
    }
}
