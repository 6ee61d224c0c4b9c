package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

/**
 * This class is thrown when any of the remote responses are not as expected.
 */
public class InvalidRemoteResponseException extends Exception
{
    /**
     * Thrown by pushCommand when the host response lacks the expected output list, output array or
     * disposition.
     */
    public InvalidRemoteResponseException(String msg)
    {
        super(msg);
    }
}
