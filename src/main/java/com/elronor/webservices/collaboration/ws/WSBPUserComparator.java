/*
 * Orders WSBPUser objects by credential username ignoring case, putting null users and null
 * usernames after all others.
 */
package com.elronor.webservices.collaboration.ws;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public class WSBPUserComparator implements Comparator<WSBPUser>, Serializable
{

	@Override

	public int compare(WSBPUser c0, WSBPUser c1)

	{

		if (c0 == c1)

			return 0;

		if (c0 == null)

			return 1;

		if (c1 == null)

			return -1;

		// Equal usernames, both null included, give 0 before the null checks; null credentials
		// would throw NullPointerException.
		if (Objects.equals(c0.getUsernamePasswordCredentials().getUsername(), c1.getUsernamePasswordCredentials().getUsername()))

		{

			return 0;

		}

		else if (c0.getUsernamePasswordCredentials().getUsername() == null)

		{

			return 1;

		}

		else if (c1.getUsernamePasswordCredentials().getUsername() == null)

		{

			return -1;

		}

		else
		{
			return c0.getUsernamePasswordCredentials().getUsername().compareToIgnoreCase(c1.getUsernamePasswordCredentials().getUsername());
		}

	}

}
