package com.elronor.collaboration.transport.email;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Used to sort a list of EmailUsers by name.
 */
public class EmailUserComparator implements Comparator<EmailUser>, Serializable {
	/**
	 * Compares EmailUser objects based on name.
	 * 
	 * @param user1 the first object
	 * @param user2 the second object
	 * @return the same value as the compareTo of the name attributes of the two objects, with nulls last.
	 */
	@Override
	public int compare(EmailUser user1, EmailUser user2) {
		// Null users sort after non-null ones.
		if (user1 == user2) { return 0; }

		if (user1 == null) { return 1; }

		if (user2 == null) { return -1; }

		// This also makes two null names equal before the null-last checks below.
		if (user1.getName() == null ? user2.getName() == null : user1.getName().equals(user2.getName())) { return 0; }

		if (user1.getName() == null) { return 1; }

		if (user2.getName() == null) { return -1; }

		// String.compareTo is case-sensitive, so "Zed" sorts before "alice".
		return user1.getName().compareTo(user2.getName());
	}

}
