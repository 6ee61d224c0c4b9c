package com.elronor.api.splitter;

/**
 * The input could not be split, for example because an envelope is malformed or ends early.
 */
public class SplitterException extends Exception
{
    public SplitterException(String message)
    {
        super(message);
    }
}
