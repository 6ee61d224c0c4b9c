package com.elronor.collaboration.messagingprofile;

/**
 * Checked exception for metadata profile rules, modeled as a derived class of the
 * standard Java Exception class.
 *
 */
public class MetadataProfileRulesException extends Exception
{

    /**
     * Default constructor.
     */
    public MetadataProfileRulesException()
    {
        super();
    }

    /**
     * Construct the exception from another exception.
     * @param theCause the cause of the exception.
     */
    public MetadataProfileRulesException(final Throwable theCause)
    {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(theCause);
    }

    /**
     * Construct the exception from a description.
     * @param s description of the exception.
     */
    public MetadataProfileRulesException(final String s)
    {
        super(s);
    }

    /**
     * Construct the exception from a description and the cause.
     * @param s description of the problem.
     * @param theCause the cause of the problem.
     */
    public MetadataProfileRulesException(final String s, final Throwable theCause)
    {
        // The message stays as given and is not taken from the cause.
        super(s, theCause);
    }

}
