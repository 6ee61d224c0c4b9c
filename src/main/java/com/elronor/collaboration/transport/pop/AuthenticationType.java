package com.elronor.collaboration.transport.pop;

/**
 * Enumeration of the supported POP authentication types.
 */
public enum AuthenticationType
{
	/** Standard user name and password authentication. */
	USER_PASS,
	/** APOP authentication.  The user name use is provided via exchange point security. */
	APOP
}
