package com.elronor.collaboration.partyconfiguration;

import com.elronor.collaboration.partyBuilders.PartyBuilderException;

/**
 * Party builder failure because a party with the same name already exists.
 */
public class PartyExistsException extends PartyBuilderException
{
    public PartyExistsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
