package com.elronor.collaboration.rules.pluginTree;

/**
 * Checked exception for improperly formatted selection criteria of a plug-in action tree.
 */
public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
